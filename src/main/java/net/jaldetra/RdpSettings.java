package net.jaldetra;

import app.fileio.ParamTable;

import java.util.Vector;

public final class RdpSettings {
    String hostname;
    public int width;
    public int height;
    int bpp;
    public int keyboardLayout;
    public int encryptionLevel;
    public int encryptionMethod;
    public int keyboardType;
    public int keyboardSubType;
    public String clientName;
    public int keyboardFunctionKeys;
    public String imeFileName;
    public int clientLocale;
    public int connectionType;
    public boolean compressionEnabled;
    public boolean soundEnabled;
    public int soundMode;
    public int performanceFlags;
    Rect[] clipRects;
    int clipRectCount;
    int flags;
    public String username;
    public String domain;
    public String password;
    public String alternateShell;
    public String workingDir;
    public String clientHostname;
    public ClientInfo clientInfo;
    public int extraFlags;
    public boolean autoLogon;
    public boolean forceEncryption;
    public byte[] rawData;
    public int keyMask;
    public String shell;
    public int sessionFlags;
    String host;
    public Transform transform;
    public int transformId;
    public int dpiX;
    public int dpiY;
    public int bitmapCodecId;
    public int maxBitmapWidth;
    public int maxBitmapHeight;
    public CacheOpener cacheOpener;
    public boolean bitmapCache;
    public boolean autoReconnect;
    public boolean bitmapCompression;
    public boolean fastPathOutput;
    Vector channels;
    byte[] redirectToken;
    int redirectSession;
    public boolean redirecting;

    public RdpSettings(int width, int height, int bpp, String hostname, String nickname) {
        keyboardLayout = 1033;
        encryptionLevel = 4;
        encryptionMethod = 0;
        keyboardType = 12;
        keyboardFunctionKeys = 4;
        clientLocale = 4033;
        connectionType = -1;
        compressionEnabled = true;
        soundEnabled = true;
        soundMode = 3;
        performanceFlags = 0;
        flags = 499;
        clientInfo = ClientInfo.DEFAULT;
        sessionFlags = 50397184;
        dpiX = 120;
        dpiY = 120;
        bitmapCodecId = 462;
        maxBitmapWidth = 2560;
        maxBitmapHeight = 2560;
        bitmapCache = true;
        autoReconnect = false;
        bitmapCompression = true;
        fastPathOutput = true;
        setSize(width, height);
        switch (bpp) {
            case 32, 24, 16, 15, 8 -> this.bpp = bpp;
            default -> throw new IllegalArgumentException("Invalid bpp");
        }
        if (hostname == null) {
            throw new IllegalArgumentException("No hostname");
        } else {
            host = hostname;
            this.hostname = nickname;
            rawData = new byte[20];
            rawData[0] = 1;
            keyMask = 65280;
            channels = new Vector();
        }
    }

    // The width is rounded down to a multiple of 4.
    public final void setSize(int width, int height) {
        this.width = width &= -4;
        this.height = height;
    }

    public final void setClipRects(Rect[] clipRects, int clipRectCount) {
        this.clipRects = clipRects.clone();
        this.clipRectCount = clipRectCount;
    }

    public final void setUsername(String username) {
        this.username = username != null && username.length() > 0 ? username : null;
    }

    public final void setDomain(String domain) {
        this.domain = domain != null && domain.length() > 0 ? domain : null;
    }

    public final void setPassword(String password) {
        this.password = password != null && password.length() > 0 ? password : null;
    }

    public final void setFlag8(boolean enabled) {
        if (enabled) {
            addFlags(8);
        } else {
            removeFlags(8);
        }
    }

    public final void addFlags(int flags) {
        this.flags |= flags;
    }

    public final void removeFlags(int flags) {
        this.flags &= -1 - flags;
    }

    public final void addExtraFlags(int flags) {
        extraFlags |= flags;
    }

    public final boolean hasChannel(String channelName) {
        int size = channels.size();
        for (int i = 0; i < size; i++) {
            if (((ca_virtualchannel) channels
                    .elementAt(i))
                    .get_name().equals(channelName)) {
                return true;
            }
        }
        return false;
    }

    public final void addChannel(ca_virtualchannel channel) {
        int size = channels.size();
        for (int i = 0; i < size; i++) {
            if (((ca_virtualchannel) channels.elementAt(i)).get_name().equals(channel.get_name())) {
                throw new IllegalArgumentException(new StringBuffer().append("channel name ")
                        .append(channel.get_name()).append(" already reserved").toString());
            }
        }
        channels.addElement(channel);
    }

    public final void readSettings(ParamTable paramTable) {
        width = paramTable.getInt("w", width);
        height = paramTable.getInt("h", height);
        bpp = paramTable.getInt("d", bpp);
    }

    public static String joinPath(String name, String dir) {
        if (dir == null || dir.length() == 0) {
            return name;
        }
        return new StringBuffer().append(dir).append("\\").append(name).toString();
    }

    public final boolean loadToken(Object value) {
        if (!(value instanceof ParamTable))
            throw new IllegalArgumentException("bad token");
        ParamTable p = (ParamTable) value;
        readSettings(p);
        redirectToken = p.getBytes("C");
        redirectSession = p.getInt("S", -1);
        if (redirectToken == null)
            return false;
        setFlag8(true);
        return true;
    }
}
