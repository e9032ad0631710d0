/*
 * Keeps the newest 128 messages in a ring buffer, each prefixed with a running message count and
 * the current time in milliseconds, and returns them oldest first. Both methods synchronize on the
 * log.
 */
package hob.rdpsound;

final class MessageLog {
    private final String[] lines = new String[128];
    private int head;
    private int count;
    private int total;

    final synchronized void append2(String message) {
        int pos = this.head;
        String entry = new StringBuffer("[").append(this.total).append(",").append(System.currentTimeMillis()).append("] ").append(message).toString();
        this.lines[pos] = entry;
        this.head = (this.head + 1) % 128;
        ++this.total;
        if (this.count < 128) {
            ++this.count;
        }
    }

    public final synchronized String[] getLines() {
        int sz = this.count;
        int hd = this.head;
        String[] res = new String[sz];
        // base is the slot of the oldest entry, and a negative value means the entries wrap.
        // Example: count 128 and head 3 give base -125, so slots 3 to 127 fill res[0..124] and
        // slots 0 to 2 fill res[125..127].
        int base = (hd - sz);
        if (base < 0) {
            System.arraycopy((Object)this.lines, (int)(base + 128), (Object)res, (int)0, (int)(-base));
            System.arraycopy((Object)this.lines, (int)0, (Object)res, (int)(-base), (int)(sz + base));
        } else {
            System.arraycopy((Object)this.lines, (int)base, (Object)res, (int)0, (int)sz);
        }
        return res;
    }
}
