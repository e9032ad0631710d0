package app.fileio;

final class XmlComment
{
    /**
     * Text of the comment.
     */
    String text;

    /**
     * Position index of the comment inside the node.
     */
    int position;

    /**
     * Creates a comment.
     *
     * @param text the comment text
     * @param position insertion position index
     */
 protected XmlComment(String text, int position)
{
    this.text = text;
    this.position = position;
}
}// xmlcomment
