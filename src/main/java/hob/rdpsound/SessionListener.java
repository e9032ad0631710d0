package hob.rdpsound;

interface SessionListener
{
    void resize(int w, int h);

    void setActive(boolean controlEnabled);
}
