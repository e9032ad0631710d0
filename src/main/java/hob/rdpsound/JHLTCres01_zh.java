/*
 * Supplies a fixed table of text for one locale by handing each key and its value to put, which is
 * inherited from LocalizedResources. Most keys are a single character written as a Unicode escape;
 * one key, HELPBASE, is plain ASCII. A value is either one String or, for messages made of several
 * parts and for the keyboard-layout list, a String array. Placeholders such as %1; stay as literal
 * text in the values, and a few values carry their own line breaks as \n or \r. The class keeps no
 * state of its own, so everything it provides comes from the put calls in loadResources.
 */
package hob.rdpsound;

import app.fileio.LocalizedResources;

/**
 * Adds no fields and no other methods, so the key/value pairs passed to put in loadResources are
 * all this class contributes.
 */
public class JHLTCres01_zh extends LocalizedResources {

    /**
     * Makes one put call per entry, in source order. The entries are not sorted by key, so find an
     * entry by searching for its exact escaped key rather than by its position. The method is
     * final, so a subclass of this public class cannot swap out the whole table.
     */
    protected final void loadResources() {
        // Keys must be copied exactly, escape and all: two escapes that differ in one hex digit
        // name two different entries.
        put( "\u0102", "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668, \u8bf7\u7b49\u5f85..." );
        // The value starts with an ASCII prefix ending in " - ", and only the part after it is
        // escaped. The same prefix opens five later values, so a change to the prefix has to be
        // made in each of them separately.
        put( "\u0103", "HOBLink JWT - \u542f\u52a8\u8bbe\u7f6e" );
        put( "\u0106", "\u670d\u52a1\u5668\u7684\u540d\u79f0\u6216 IP \u5730\u5740:" );
        put( "\u0107", "\u7aef\u53e3:" );
        put( "\u0110", "\u53ef\u9009\u670d\u52a1\u5668:" );
        // This key is out of numeric order among its neighbours. It is listed here and not next to
        // the other keys in its range, which has no effect on the value it maps to.
        put( "\u0276", "\u5e2e\u52a9" );
        put( "\u0118", "\u767b\u5f55\u4fe1\u606f" );
        put( "\u0119", "\u663e\u793a" );
        put( "\u0121", "\u526a\u5207\u548c\u7c98\u8d34" );
        put( "\u0122", "\u542f\u7528\u5171\u4eab\u526a\u5207\u677f" );
        // The identical escaped value is stored again under three later keys. Each key is its own
        // entry, so editing this one leaves the others unchanged.
        put( "\u0123", "\u5173\u95ed" );
        put( "\u0124", "\u81ea\u52a8\u767b\u5f55" );
        put( "\u0125", "\u7528\u6237\u540d:" );
        put( "\u0126", "\u5bc6\u7801:" );
        put( "\u0127", "\u57df\u540d:" );
        put( "\u0128", "\u952e\u76d8" );
        put( "\u0129", "\u952e\u76d8\u5e03\u5c40:" );
        put( "\u0214", "\u4f7f\u7528 HOB Single SignOn" );
        put( "\u0141", "\u9ed8\u8ba4\u5927\u5c0f" );
        put( "\u0142", "\u7528\u6237\u5b9a\u4e49\u5927\u5c0f" );
        put( "\u0143", "\u5bbd\u5ea6:" );
        put( "\u0144", "\u9ad8\u5ea6:" );
        // These four values are plain ASCII, each made of two numbers joined by " x ". The first
        // three share one ratio (640/480 = 800/600 = 1024/768 ≈ 1.333), while the fourth is
        // 1280/1024 = 1.25.
        put( "\u0145", "640 x 480" );
        put( "\u0146", "800 x 600" );
        put( "\u0147", "1024 x 768" );
        put( "\u0148", "1280 x 1024" );
        put( "\u0151", "Applet" );
        put( "\u0153", "\u603b\u662f\u6700\u5927\u5316" );
        put( "\u0154", "\u5168\u5c4f" );
        put( "\u0155", "\u65e0\u7f1d" );
        put( "\u0157", "\u8ba4\u8bc1\u6570\u636e\u5e93\u5bc6\u7801:" );
        put( "\u0158", "\u6253\u5370\u673a" );
        put( "\u0159", "\u81ea\u52a8\u8fde\u63a5\u6253\u5370\u673a:" );
        put( "\u015a", "\u53ea\u7528\u5df2\u8bbe\u5b9a\u7684\u6253\u5370\u673a" );
        put( "\u0160", "\u8fde\u63a5\u6240\u6709\u6253\u5370\u673a" );
        put( "\u0161", "\u53ea\u7528\u9ed8\u8ba4\u6253\u5370\u673a" );
        put( "\u0162", "HOB\u6253\u5370\u673a\u7aef\u53e3\u6620\u5c04" );
        put( "\u0163", "\u6807\u51c6\u6253\u5370\u673a\u7aef\u53e3\u6620\u5c04" );
        put( "\u0164", "\u76f4\u63a5\u8fde\u63a5" );
        put( "\u0171", "\u9ed8\u8ba4\u7cfb\u7edf" );
        // The "[%]" here is a literal percent sign in brackets and not a placeholder. Placeholders
        // in this table are a percent sign followed by a digit and a semicolon, as in %1;.
        put( "\u0172", "\u5c4f\u5e55\u6bd4\u7387   [%]" );
        put( "\u0173", "\u4ee3\u7406\u7aef\u53e3:" );
        put( "\u0174", "\u5bfb\u627e\u670d\u52a1\u5668\uff0c\u8bf7\u7b49\u5f85..." );
        put( "\u0330", "\u5bfb\u627e\u5e94\u7528\u7a0b\u5e8f\uff0c\u8bf7\u7b49\u5f85..." );
        put( "\u0177", "\u8d1f\u8f7d\u5747\u8861" );
        put( "\u0179", "HOBLink JWT - \u65ad\u5f00\u8fde\u63a5" );
        put( "\u0180", "\u9519\u8bef\u7801" );
        put( "\u0181", "\u5173\u95ed" );
        put( "\u0182", "\u91cd\u65b0\u8fde\u63a5" );
        put( "\u0331", "\u539f\u56e0:" );
        put( "\u0183", "HOBLink JWT - \u9519\u8bef" );
        put( "\u0184", "HOBLink JWT - \u8b66\u544a" );
        put( "\u0185", "HOBLink JWT - \u8d1f\u8f7d\u5747\u8861" );
        put( "\u0186", "\u8f93\u5165\u7528\u6237\u540d (\u53ef\u52a0\u5165\u57df\u540d)" );
        put( "\u0187", "\u7528\u6237\u4fe1\u606f" );
        // This escaped value recurs under three more keys later on, each one kept and edited
        // separately.
        put( "\u0188", "\u53d6\u6d88" );
        put( "\u034e", "\u786e\u5b9a" );
        // The value ends with a trailing space that is part of the stored text. Unlike the next
        // two values, text placed directly after it stays separated.
        put( "\u0207", "\u8ba4\u8bc1\u6587\u4ef6 " );
        put( "\u0208", "\u4e0d\u80fd\u6253\u5f00\u3002" );
        put( "\u0209", "\u4e0d\u80fd\u5199\u5165\u3002" );
        // A three-element array stored under one key. Each element is a separate String and the
        // elements keep the order written here. This differs from the plain String values above,
        // where a key holds a single piece of text.
        put( "\u0178",
             new String[] {
                 "\u6309 '\u786e\u5b9a' \u6309\u94ae\u65ad\u5f00\u670d\u52a1\u5668\u8fde\u63a5\u3002",
                 "\u6240\u6709\u7a0b\u5e8f\u5c06\u7ee7\u7eed\u8fd0\u884c\u3002",
                 "\u6309 '\u53d6\u6d88' \u6309\u94ae\u7ee7\u7eed\u5bf9\u8bdd\u3002" }
           );
        // Stored as a one-element String array and not as a String. Changing it to a plain String,
        // or the reverse, changes the type a lookup of this key returns.
        put( "\u0350", new String[] { "\u65ad\u5f00\u4f1a\u8bdd\u662f\u4e0d\u5141\u8bb8\u7684\u3002\u8bf7\u4f7f\u7528\u5f00\u59cb\u83dc\u5355\u4e2d\u7684\u6ce8\u9500\u9009\u9879\u6765\u6ce8\u9500\u3002" } );
        // Alternates a display label (escaped) with an ASCII identifier, giving 46 pairs in 92
        // elements. Pair k sits at indices 2k and 2k+1. For example, "german" is pair 8, so it is
        // at index 15 and its label is at index 14. The first pair holds "default". Adding or
        // removing a single element shifts every later label onto the wrong identifier, so entries
        // must be added or removed two at a time. Identifiers are lowercase ASCII, and some carry
        // digits or an underscore, such as polish214 and japanese_ime.
        put( "\u0135",
             new String[] {
                 "\u9ed8\u8ba4\u7cfb\u7edf", "default",
                 "\u963f\u62c9\u4f2f\u6587 (\u57c3\u53ca)", "arabicegypt",
                 "\u4fdd\u52a0\u5229\u4e9a\u6587", "bulgarian",
                 "\u51b0\u5c9b\u6587", "icelandic",
                 "\u6ce2\u5170\u6587", "polish",
                 "\u6ce2\u5170\u6587 (214)", "polish214",
                 "\u4e39\u9ea6\u6587", "danish",
                 "\u5fb7\u6587", "german",
                 "\u5fb7\u6587 (\u745e\u58eb)", "swissgerman",
                 "\u4fc4\u6587", "russian",
                 "\u6cd5\u6587", "french",
                 "\u6cd5\u6587 (\u6bd4\u5229\u65f6)", "belgian",
                 "\u52a0\u62ff\u5927\u6cd5\u6587 (\u4f20\u7edf)", "frenchcanadian",
                 "\u52a0\u62ff\u5927\u6cd5\u6587 (\u6807\u51c6)", "frenchcanadianstandard",
                 "\u6cd5\u6587 (\u745e\u58eb)", "swissfrench",
                 "\u6cd5\u6587 (Numerical)", "frenchnumerical",
                 "\u82ac\u5170\u6587", "finnish",
                 "\u4f5b\u5170\u8292\u8bed", "flemish",
                 "\u97e9\u6587", "korean",
                 "\u8377\u5170\u6587", "dutch",
                 "\u52a0\u62ff\u5927\u591a\u8bed\u79cd\u6807\u51c6", "canadian",
                 "\u7b80\u4f53\u4e2d\u6587 - \u7f8e\u5f0f\u952e\u76d8", "chinese",
                 "\u6377\u514b\u6587", "czech",
                 "\u514b\u7f57\u5730\u4e9a\u6587", "croatian",
                 "\u7f57\u9a6c\u5c3c\u4e9a\u6587", "romanian",
                 "\u632a\u5a01\u6587", "norwegian",
                 "\u8461\u8404\u7259\u6587", "portuguese",
                 "\u8461\u8404\u7259\u6587 (\u5df4\u897f)", "brazil",
                 "\u65e5\u6587", "japanese",
                 "\u65e5\u6587 (IME)", "japanese_ime",
                 "\u745e\u5178\u6587", "swedish",
                 "\u65af\u6d1b\u4f10\u514b\u6587", "slovak",
                 "\u65af\u6d1b\u6587\u5c3c\u4e9a\u6587", "slovenian",
                 "\u6cf0\u6587 (Kedmanee)", "thai",
                 "\u571f\u8033\u5176\u6587 F", "turkishf",
                 "\u571f\u8033\u5176\u6587 Q", "turkishq",
                 "\u4e4c\u514b\u5170\u6587", "ukrainian",
                 "\u897f\u73ed\u7259\u6587", "spanish",
                 "\u897f\u73ed\u7259\u6587 (\u62c9\u4e01\u7f8e\u6d32)", "spanishlatin",
                 "\u5e0c\u4f2f\u6765\u6587", "hebrew",
                 "\u5e0c\u814a\u6587", "greek",
                 "\u5308\u7259\u5229\u6587", "hungarian",
                 "\u610f\u5927\u5229\u6587", "italian",
                 "\u82f1\u8bed (\u56fd\u9645)", "australian",
                 "\u82f1\u8bed (\u82f1\u56fd)", "uk",
                 "\u82f1\u8bed (\u7f8e\u56fd)", "us"
             }
           );
        // A one-element array, the same form as the other failure messages around it, even though
        // it holds only one sentence.
        put( "\u0190", new String[] { "\u8fde\u63a5\u5931\u8d25, \u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\u3002" } );
        // Two elements, one per sentence of the message, stored in the order they appear.
        put( "\u0275",
             new String[] {
                 "\u8fde\u63a5\u5931\u8d25\uff0c\u56e0\u4e3a FIPS \u52a0\u5bc6\u5c42\u6b21\u4e0d\u88ab\u652f\u6301\u3002",
                 "\u8bf7\u964d\u4f4e\u670d\u52a1\u5668\u7684\u52a0\u5bc6\u5c42\u6b21\u6216\u8054\u7cfb\u60a8\u7684\u7ba1\u7406\u4eba\u5458\u3002" }
           );
        // Written over several lines, but still a single-element array.
        put( "\u0196",
             new String[] {
               "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff0c\u8fde\u63a5\u5931\u8d25\u5e26\u6709\u4ee5\u4e0b\u539f\u56e0:" }
           );
        put( "\u0197", new String[] { "SSL \u521d\u59cb\u5316\u5931\u8d25\uff0c\u65e0\u6cd5\u52a0\u8f7d HOBLink \u5b89\u5168\u5904\u7406\u7c7b\u3002" } );
        put( "\u0198", new String[] { "SSL \u521d\u59cb\u5316\u5931\u8d25\uff0c\u65e0\u6cd5\u52a0\u8f7d\u8ba4\u8bc1\u6570\u636e\u5e93\u3002" } );
        put( "\u0199", new String[] { "SSL \u521d\u59cb\u5316\u5931\u8d25\uff0c\u65e0\u6cd5\u52a0\u8f7d\u914d\u7f6e\u6587\u4ef6\u3002" } );
        put( "\u0200", new String[] { "SSL \u521d\u59cb\u5316\u5931\u8d25\uff0c\u65e0\u6cd5\u521d\u59cb\u5316 SSL \u6a21\u5757\u3002" } );
        put( "\u0202", new String[] { "\u51fa\u73b0\u534f\u8bae\u9519\u8bef!" } );
        put( "\u0203", new String[] { "\u51fa\u73b0\u52a0\u5bc6\u9519\u8bef! \u7a0b\u5e8f\u5c06\u88ab\u5173\u95ed\u3002" } );
        put( "\u0204",
             new String[] {
                 "\u8fde\u63a5\u7ec8\u7aef\u670d\u52a1\u5668\u5931\u8d25\u3002",
                 "\u4e0d\u80fd\u901a\u8fc7\u8d1f\u8f7d\u5747\u8861\u7f51\u5173\u5efa\u7acb\u8fde\u63a5\u3002"
               }
           );
        put( "\u0210", new String[] { "\u7ec8\u7aef\u670d\u52a1\u5668\u65ad\u5f00\u5bf9\u8bdd\u3002" } );
        put( "\u0211",
             new String[] {
               "\u51fa\u73b0\u6ca1\u9884\u6599\u5230\u7684\u9519\u8bef!",
               "\u6309 '\u5173\u95ed' \u6309\u94ae\u5173\u95ed\u3002" }
           );
        put( "\u0213", new String[] { "\u6570\u636e\u538b\u7f29\u5931\u8d25\u3002" } );
        // The spaces are part of the stored value: three leading and two trailing here, and two
        // leading and one trailing in the next entry. Trimming them changes what a lookup returns.
        put( "\u0328", new String[] { "   \u65e0\u6cd5\u627e\u5230\u9002\u5f53\u7684\u670d\u52a1\u5668\u3002  " } );
        put( "\u0329", new String[] { "  \u65e0\u6cd5\u627e\u5230\u9002\u5f53\u7684\u5e94\u7528\u7a0b\u5e8f\u3002 " } );
        // The value ends in a colon followed by a space, so anything placed directly after it is
        // already separated from it.
        put( "\u0327", "WSP \u62a5\u5bfc\u4ee5\u4e0b\u9519\u8bef\u53f7\u7801: " );
        put( "\u0215", "\u8ddf\u8e2a" );
        put( "\u0216", "SSL \u8fde\u63a5" );
        put( "\u0217", new String[] { "SSL \u670d\u52a1\u5df2\u63a5\u53d7\u8bf7\u6c42\uff0c\u4f46\u662f\u6ca1\u6709\u5b89\u88c5 HOBLink Secure \u3002" } );
        put( "\u0218", "\u662f" );
        put( "\u0219", "\u5426" );
        put( "\u0257", "\u989c\u8272:" );
        // The same escaped text is stored under two more keys further down, so each of the three
        // has to be edited on its own.
        put( "\u03b1", "\u81ea\u52a8" );
        // In each of these values the figure in parentheses is 2 raised to the leading number,
        // written with a dot as the thousands separator. For example, 2^8 = 256, 2^15 = 32768,
        // 2^16 = 65536 and 2^24 = 16777216.
        put( "\u03b2", "8 \u4f4d (256)" );
        put( "\u03b3", "15 \u4f4d (32.768)" );
        put( "\u03b4", "16 \u4f4d (65.536)" );
        put( "\u03b5", "24 \u4f4d (16.777.216)" );
        // This value does not follow the pattern of the three above. Its parentheses hold escaped
        // text, not 2^32 = 4294967296.
        put( "\u03b6", "32 \u4f4d (\u52a0\u989c\u8272\u7070\u5ea6)" );
        put( "\u0261", "\u672c\u5730\u8d44\u6e90" );
        put( "\u0262", "\u58f0\u97f3\u8bbe\u7f6e" );
        put( "\u0265", "\u81ea\u52a8" );
        put( "\u0266", "\u6700\u5c0f" );
        put( "\u0267", "\u4f4e" );
        put( "\u0268", "\u4e2d\u7b49" );
        put( "\u0269", "\u9ad8" );
        put( "\u0270", "\u6700\u5927" );
        // The only plain-ASCII key in the table. Its value is a relative path ending in a slash,
        // so a name appended to it directly lands inside that folder.
        put( "HELPBASE", "help/en/jwt/" );
        put( "\u0280", "\u7a97\u53e3\u680f" );
        put( "\u0277", "\u5173\u4e8e" );
        // Begins with four spaces and a dash, and both are part of the value. It also carries the
        // %1; placeholder inside parentheses in an ASCII fragment.
        put( "\u0278", "    - \u53d6\u6d88 (enable with %1;)" );
        put( "\u0279", "    - \u9009\u9879..." );
        put( "\u0281", "\u9009\u9879\u7a97\u53e3\u680f" );
        put( "\u0282", "\u5ef6\u8fdf" );
        put( "\u0283", "\u6253\u5f00:" );
        put( "\u0284", "\u5173\u95ed:" );
        put( "\u0285", "\u4e0d\u5ef6\u8fdf" );
        put( "\u0286", "\u5ef6\u8fdf (\u6beb\u79d2)" );
        put( "\u0287", "\u6eda\u5c4f\u6548\u679c" );
        put( "\u0288", "\u5173" );
        put( "\u0333", "\u5f00" );
        put( "\u0289", "\u89e6\u53d1\u663e\u5c4f" );
        put( "\u0290", "\u5c4f\u5e55\u8fb9\u754c" );
        put( "\u0291", "\u5c40\u57df" );
        put( "\u0352", "HOBLink JWT - \u952e\u533a" );
        put( "\u0354", "\u7ec4\u5408\u952e" );
        put( "\u0355", "\u8bbe\u7f6e" );
        put( "\u0356", "\u5173\u95ed\u7a97\u53e3" );
        put( "\u039f", "\u5728\u5173\u95ed\u5bf9\u8bdd\u65f6\u4fdd\u5b58\u8bbe\u7f6e" );
        put( "\u0357", "\u952e\u76d8\u8bbe\u7f6e" );
        put( "\u0358", "\u5728\u672c\u5730\u8ba1\u7b97\u673a\u4e0a" );
        put( "\u0359", "\u5728\u8fdc\u7a0b\u8ba1\u7b97\u673a\u4e0a" );
        put( "\u035a", "\u53ea\u7528\u5728\u5168\u5c5b\u6a21\u5f0f\u4e0a" );
        put( "\u035b", "\u542f\u7528\u952e\u76d8\u6302\u94a9" );
            put( "\u035c", "\u542f\u7528 Windows \u5feb\u6377\u952e" );
            put( "\u035d", "Rediriger raccourcis Windows" );
        put( "\u0292", "\u9ed8\u8ba4" );
        put( "\u0293", "\u53d6\u6d88" );
        put( "\u0294", "\u6307\u6d3e" );
        put( "\u035e", "\u6267\u884c" );
        put( "\u036a", "\u9ed8\u8ba4" );
        put( "\u0369", "\u53ef\u7528\u5feb\u6377\u952e" );
        put( "\u0295", "\u5f53\u524d\u5feb\u6377\u952e" );
        put( "\u0296", "\u66f4\u65b0\u5feb\u6377\u952e" );
        put( "\u0297", "\u529f\u80fd" );
        put( "\u0298", "\u8bf4\u660e" );
        put( "\u0299", "\u53d1\u9001\u6309\u952e" );
            put( "\u029a", "\u6253\u5f00 windows \u5f00\u59cb\u83dc\u5355" );
            put( "\u0300", "\u6253\u5f00 windows \u5b89\u5168\u6846" );
            put( "\u0301", "\u4ece\u5de6\u5230\u53f3\u53d8\u6362\u5df2\u5f00\u7684\u7a0b\u5e8f" );
            put( "\u0302", "\u4ece\u53f3\u5230\u5de6\u53d8\u6362\u5df2\u5f00\u7684\u7a0b\u5e8f" );
            put( "\u0303", "\u6309\u7167\u6253\u5f00\u65f6\u7684\u987a\u5e8f\u53d8\u6362\u5df2\u5f00\u7684\u7a0b\u5e8f" );
            put( "\u0304", "\u663e\u793a\u7a97\u53e3\u5f39\u51fa\u83dc\u5355" );
            put( "\u0305", "\u751f\u6210\u6240\u6709\u5bf9\u8bdd\u7684\u5feb\u7167" );
            put( "\u0306", "\u751f\u6210\u5f53\u524d\u7a97\u53e3\u7684\u5feb\u7167" );
            put( "\u0307", "\u5173\u95ed\u5f53\u524d\u8fd0\u884c\u7684\u7a0b\u5e8f" );
            put( "\u0308", "\u5728\u5168\u5c4f\u548c\u7a97\u53e3\u6a21\u5f0f\u95f4\u53d8\u6362" );
            put( "\u0309", "\u6253\u5f00\u5c0f\u952e\u76d8" );
            put( "\u0310", "\u6253\u5f00 JWT -\u4fe1\u606f\u5bf9\u8bdd\u6846" );
            put( "\u0311", "\u6062\u590d\u7a97\u53e3\u6761" );
            put( "\u03a6", "\u6700\u5c0f\u5316\u5f53\u524d\u4f1a\u8bdd" );
        put( "\u0312", "\u5f00\u59cb\u83dc\u5355" );
        put( "\u0313", "\u5b89\u5168\u6846" );
        // These key-combination names are stored as plain ASCII with "+" between the key names,
        // exactly as written.
        put( "\u0314", "Alt+Tab" );
        put( "\u0315", "Shift+Alt+Tab" );
        put( "\u0316", "Alt+Esc" );
        put( "\u0317", "Alt+Space" );
        put( "\u0318", "Printscreen" );
        put( "\u0319", "Alt+Printscreen" );
        put( "\u0320", "Alt+F4" );
        put( "\u0321", "Alt+Enter" );
        put( "\u0322", "\u5c0f\u952e\u76d8" );
        put( "\u0323", "\u5173\u4e8e\u5bf9\u8bdd\u6846" );
        put( "\u0324", "\u7a97\u53e3\u680f" );
        put( "\u03a7", "\u6700\u5c0f\u5316" );
        put( "\u035f", "\u9501\u5b9a\u663e\u793a" );
            put( "\u0360", "\u5927\u5199\u9501\u5b9a" );
            put( "\u0361", "\u6570\u5b57\u9501\u5b9a" );
            put( "\u0362", "\u6eda\u5c4f\u9501\u5b9a" );
        put( "\u0363", "\u4f7f\u7528 Java \u865a\u62df\u673a" );
            put( "\u0364", "\u5382\u5bb6:" );
            put( "\u0365", "\u7248\u672c:" );
            put( "\u0366", "\u64cd\u4f5c\u7cfb\u7edf" );
            put( "\u0367", "\u5de5\u4f5c\u76ee\u5f55:" );
            put( "\u0368", "\u5b89\u88c5\u76ee\u5f55:" );
            put( "\u03a8", "SSL-\u7248\u672c:" );
            put( "\u03a9", "\u4f7f\u7528\u5185\u5b58:" );
            put( "\u03aa", "\u6700\u5927\u53ef\u7528\u5185\u5b58:" );
            put( "\u03ab", "\u53ef\u7528\u5904\u7406\u5668:" );
            put( "\u03ac", "\u540d\u79f0:" );
            put( "\u03ad", "\u5904\u7406\u5668\u67b6\u6784:" );
            put( "\u03ae", "Serial number:" );
        put( "\u03a2", "\u5173\u4e8e HOBLink JWT..." );
            put( "\u03a3", "\u7248\u672c" );
            put( "\u03a4", "\u66f4\u591a\u4fe1\u606f" );
        put( "\u038d", "\u5e94\u7528\u7a0b\u5e8f" );
            put( "\u0375", "\u4e3b\u673a\u540d" );
            put( "\u0376", "\u4f1a\u8bdd\u6807\u8bc6" );
            put( "\u0377", "\u5e94\u7528\u7a0b\u5e8f\u8def\u5f84" );
            put( "\u0378", "\u6807\u9898" );
            put( "\u0379", "\u8fdb\u7a0b\u6807\u8bc6" );
            put( "\u037a", "\u5f00\u59cb\u65f6\u95f4" );
            put( "\u037b", "HOB True Windows \u5e94\u7528\u7a0b\u5e8f\u7ba1\u7406" );
            put( "\u037c", "\u5173\u95ed\u7a0b\u5e8f" );
            put( "\u037d", "\u65b0\u7a0b\u5e8f" );
        put( "\u037e", "\u6587\u4ef6" );
            put( "\u037f", "\u9000\u51fa" );
        put( "\u0380", "\u67e5\u770b" );
            put( "\u0381", "\u9009\u62e9\u5217\uff0e\uff0e\uff0e" );
            put( "\u0382", "\u66f4\u65b0\u901f\u7387" );
                put( "\u0383", "\u9ad8" );
                put( "\u0384", "\u6807\u51c6" );
                put( "\u0385", "\u4f4e" );
                put( "\u0386", "\u6682\u505c" );
            put( "\u0388", "\u663e\u793a\u4ee5\u4e0b\u680f:" );
            put( "\u0389", "\u4f1a\u8bddID" );
            put( "\u038a", "\u7a97\u53e3\u6807\u9898" );
            put( "\u038b", "\u5f00\u59cb\u65f6\u95f4" );
            put( "\u038c", "\u542f\u52a8\u5e94\u7528\u7a0b\u5e8f" );
            put( "\u039d", "\u5de5\u4f5c\u76ee\u5f55:" );
            put( "\u039e", "\u8ba1\u7b97\u673a\u540d" );
        put( "\u038e", "\u5168\u90e8\u53ef\u7528" );
        put( "\u0335", new String[] { "\u6ca1\u6709\u66f4\u591a\u7684\u53ef\u7528\u4fe1\u606f\u3002" } );
        put( "\u0336", new String[] { "\u4e00\u4e2a\u5e94\u7528\u7a0b\u5e8f\u4e2d\u65ad\u4e86\u5bf9\u8bdd\u3002" } );
        put( "\u0337", new String[] { "\u8fdc\u7a0b\u8ba1\u7b97\u673a\u5df2\u65ad\u5f00\u5bf9\u8bdd, \u7ba1\u7406\u5458\u5df2\u65ad\u5f00\u8fde\u63a5\u3002" } );
        put( "\u0338", new String[] { "\u5ba2\u6237\u673a\u7684\u7a7a\u8f6c\u8fd0\u884c\u65f6\u95f4\u5df2\u8d85\u8fc7\u5176\u9650\u5236\u3002" } );
        put( "\u0339", new String[] { "\u5ba2\u6237\u673a\u8fd0\u884c\u5df2\u8d85\u8fc7\u6240\u5141\u8bb8\u7684\u8fde\u63a5\u65f6\u95f4\u3002 " } );
        put( "\u033a", new String[] { "\u6b64\u8fde\u63a5\u5df2\u88ab\u53e6\u4e00\u4e2a\u8fde\u63a5\u4ee3\u66ff\u3002" } );
        put( "\u033b", new String[] { "\u6ca1\u6709\u8db3\u591f\u78c1\u76d8\u7a7a\u95f4\u3002" } );
        put( "\u033c", new String[] { "\u4e3b\u673a\u4e0d\u5141\u8bb8\u8fde\u63a5\u3002" } );
        put( "\u03b0", new String[] { "The specified user account is not authorized for remote login." } );
        put( "\u033d", new String[] { "\u5185\u5728\u7684\u8bb8\u53ef\u9519\u8bef\u3002" } );
        put( "\u033e", new String[] { "\u7f3a\u5c11\u8bb8\u53ef\u8bc1\u3002" } );
        put( "\u033f", new String[] { "\u7f3a\u5c11\u6709\u6548\u7684\u8bb8\u53ef\u8bc1\u3002" } );
        put( "\u0340", new String[] { "\u8fdc\u7a0b\u8ba1\u7b97\u673a\u6536\u5230\u4e00\u4e2a\u65e0\u6548\u7684\u8bb8\u53ef\u4fe1\u606f\u3002" } );
        put( "\u0341", new String[] { "\u786c\u4ef6\u4e0a\u7684\u6807\u8bc6\u7b26\u548c\u8bb8\u53ef\u8bc1\u4e0a\u7684\u4e0d\u7b26\u3002" } );
        put( "\u0342", new String[] { "\u5ba2\u6237\u673a\u8bb8\u53ef\u9519\u8bef\u3002" } );
        put( "\u0343", new String[] { "\u8bb0\u5f55\u8bb8\u53ef\u534f\u8bae\u65f6\u51fa\u73b0\u7f51\u7edc\u9519\u8bef\u3002" } );
        put( "\u0344", new String[] { "\u5ba2\u6237\u673a\u7ec8\u6b62\u8bb8\u53ef\u534f\u8bae\u3002" } );
        put( "\u0345", new String[] { "\u8bb0\u5f55\u8bb8\u53ef\u534f\u8bae\u65f6\u51fa\u73b0\u52a0\u5bc6\u9519\u8bef\u3002" } );
        put( "\u0346", new String[] { "\u8fdc\u7a0b\u8ba1\u7b97\u673a\u4e0a\u7684\u5ba2\u6237\u8bbf\u95ee\u8bb8\u53ef\u4e0d\u80fd\u66f4\u65b0\u3002" } );
        put( "\u0347", new String[] { "\u8fdc\u7a0b\u8ba1\u7b97\u673a\u6ca1\u6709\u8fdc\u7a0b\u8fde\u63a5\u7684\u8bb8\u53ef\u3002" } );
        put(
            "\u0348",
            new String[] {
                "\u5185\u5728\u534f\u8bae\u9519\u8bef\u3002 \u8bf7\u68c0\u67e5\u4e3b\u673a\u7684\u4e8b\u4ef6\u65e5\u5fd7\u6765",
                "\u83b7\u53d6\u66f4\u591a\u7684\u4fe1\u606f\u3002" }
            );
        // A plain String among neighbouring entries that use arrays. Each key's value type is
        // fixed by which form is used here.
        put( "\u034c", "\u8fde\u63a5 WINDOWS \u7ec8\u7aef\u670d\u52a1\u7a0b\u5e8f\u3002" );
        // Three elements stored in order under one key.
        put( "\u036b", new String[] {
            "\u60a8\u8981\u6253\u5f00\u7684\u6587\u4ef6\u5728\u4e00\u4e2a\u9a71\u52a8\u5668\u4e0a",
            "\u6216\u5728\u4e00\u4e2a\u4e0d\u88ab\u6620\u5c04\u7684\u6587\u4ef6\u5939\u91cc\u3002",
            "\u60a8\u73b0\u5728\u8981\u6620\u5c04\u8fd9\u4e2a\u9a71\u52a8\u5668\u6216\u6587\u4ef6\u5939\u5417?"
        } );
        put( "\u03a0", "\u672a\u80fd\u521d\u59cb\u5316\u952e\u76d8\u3002" );
        put( "\u0400", "\u8fd4\u56de" );
        put( "\u0401", "\u4e0b\u4e00\u4e2a" );
        put( "\u0402", "\u91cd\u8bd5" );
        put( "\u0403", "\u8fde\u63a5" );
            put( "\u0404", "\u53d6\u6d88" );
            put( "\u0405", "\u6700\u5927\u5316\u4f1a\u8bdd" );
        put( "\u0410", "SOCKS \u8ba4\u8bc1\u8fdb\u884c\u4e2d" );
        put( "\u0411", "SOCKS \u8ba4\u8bc1\u5931\u8d25" );
        put( "\u0412", "SOCKS \u8ba4\u8bc1\u5df2\u53d6\u6d88" );
        put( "\u0413", "SOCKS \u8ba4\u8bc1\u5b8c\u6210" );
        // This value is identical to one stored under a different key a few entries further on.
        // The two remain independent entries.
        put( "\u0414", "\u7b49\u5f85\u54cd\u5e94\u4e2d" );
        put( "\u0415", "\u5230 %1; \u7684SOCKS \u8fde\u63a5\u5df2\u5efa\u7acb" );
        // Holds only the prefix "HTTP", the %1; placeholder and a trailing space. The placeholder
        // stays in the value as literal text.
        put( "\u0420", "HTTP %1; " );
        put( "\u0421", "HTTP \u8ba4\u8bc1\u5931\u8d25" );
        put( "\u0422", "HTTP \u8ba4\u8bc1\u5df2\u53d6\u6d88" );
        put( "\u0423", "HTTP \u8ba4\u8bc1\u5b8c\u6210" );
        put( "\u0424", "\u7b49\u5f85\u54cd\u5e94\u4e2d" );
        put( "\u0425", "\u5230 %1; \u7684 HTTP \u8fde\u63a5\u5df2\u5efa\u7acb" );
        put( "\u0426", "\u8f93\u5165 HTTP \u4ee3\u7406\u7684\u767b\u5f55\u6570\u636e" );
        // The whole value is a short escaped prefix followed by the %1; placeholder.
        put( "\u0430", "\u5c1d\u8bd5 %1;" );
        put( "\u0431", "\u9519\u8bef" );
        put( "\u0432", "SSL \u9519\u8bef" );
        put( "\u0433", "SOCKS \u534f\u8bae\u9519\u8bef" );
        put( "\u0434", "HTTP \u4ee3\u7406\u534f\u8bae\u9519\u8bef" );
        put( "\u0435", "\u5173\u95ed" );
        put( "\u0440", "WebSecureProxy \u8ba4\u8bc1\u8fdb\u884c\u4e2d" );
        put( "\u0441", "WebSecureProxy \u8ba4\u8bc1\u5931\u8d25" );
        put( "\u0442", "WebSecureProxy \u8ba4\u8bc1\u5df2\u53d6\u6d88" );
        put( "\u0443", "WebSecureProxy \u8ba4\u8bc1\u6210\u529f" );
        // The %1; placeholder sits inside single quotes. The next entry adds a second placeholder,
        // %2;, in parentheses.
        put( "\u0444", "\u83b7\u53d6\u4e3b\u673a\u540d '%1;' ..." );
        put( "\u0445", "\u627e\u4e0d\u5230\u4e3b\u673a\u540d '%1;' (%2;)!" );
        put( "\u0446", "\u5df2\u5efa\u7acb\u4e0e\u4ee3\u7406 '%1;' \u7684\u8fde\u63a5" );
        put( "\u0447", "\u8fde\u63a5\u5b8c\u6210" );
        put( "\u0448", "\u83b7\u53d6\u670d\u52a1\u5668 '%1;' ..." );
        put( "\u0449", "\u627e\u4e0d\u5230\u670d\u52a1\u5668 '%1;'(%2;)!" );
        put( "\u044a", "\u5df2\u5efa\u7acb\u548c\u670d\u52a1\u5668 '%1;' \u7684\u8fde\u63a5 ..." );
        put( "\u044b", "\u8fde\u63a5\u6210\u529f" );
        put( "\u044c", "\u534f\u5546\u5b89\u5168\u5c42..." );
        put( "\u044d", "\u4f7f\u7528 %1; \u5b89\u5168\u5c42!" );
        put( "\u044e", "\u5efa\u7acbRDP\u4f1a\u8bdd..." );
        put( "\u0450", "SSL module is being initialized ..." );
        put( "\u044f", "\u5df2\u5efa\u7acbSSL\u8fde\u63a5..." );
        put( "\u0451", "SSL\u8fde\u63a5\u6210\u529f\u5b8c\u6210!" );
        put( "\u0452", "CredSSP\u8ba4\u8bc1..." );
        put( "\u0453", "CredSSP\u8ba4\u8bc1\u6210\u529f\u5b8c\u6210!" );
        put( "\u0454", "\u53d1\u9001 Wake-on-LAN \u8bf7\u6c42\u5230 '%1;'" );
        put( "\u0455", "\u65e0\u6cd5\u8fde\u63a5\u5230\u4e2d\u7ee7 '%1;'" );
        put( "\u0456", "\u53d1\u9001 Wake-on-LAN \u8bf7\u6c42\u5931\u8d25!" );
        put( "\u0457", "\u5df2\u5efa\u7acb\u548c WebSecureProxy \u7684\u8fde\u63a5" );
        put( "\u0458", "\u8fde\u63a5\u5931\u8d25" );
        put( "\u0459", "\u8fde\u63a5\u5df2\u53d6\u6d88" );
        put( "\u045a", "\u8fde\u63a5\u6210\u529f" );
        put( "\u045b", "\u8bf7\u8f93\u5165\u8bc1\u4e66\u6570\u636e\u5e93\u7684\u5bc6\u7801" );
        put( "\u0460", "\u4e0a\u6b21\u8fde\u63a5:" );
        put( "\u0461", "\u53ef\u7528\u670d\u52a1\u5668" );
        put( "\u0462", "SOCKS \u4ee3\u7406" );
        put( "\u0463", "HTTP \u4ee3\u7406" );
        put( "\u0464", "HOB RD VPN" );
        put( "\u0465", "HOB RD VPN - \u4fe1\u606f" );
        put( "\u0466", "HOB WebSecureProxy" );
        put( "\u0467", "Wake-on-LAN" );
        put( "\u0470", "\u81ea\u52a8" );
        put( "\u0471", "\u4e3b\u663e\u793a" );
        put( "\u0472", "\u6b21\u663e\u793a" );
        put( "\u0473", "\u53cc\u663e\u793a" );
        put( "\u0474", "\u542f\u7528 (\u53ea\u7528\u4e8e Windows)" );
        put( "\u0475", "\u53ea\u7528\u4e8e\u6587\u672c" );
        put( "\u0476", "\u4e0d\u542f\u7528" );
        put( "\u0477", "\u64ad\u653e:" );
        put( "\u0478", "\u64ad\u653e\u8d28\u91cf:" );
        put( "\u0479", "\u5f55\u97f3:" );
        put( "\u047a", "\u5f55\u97f3\u8d28\u91cf:" );
        put( "\u047b", "RDP \u97f3\u9891" );
        put( "\u047c", "HOB \u97f3\u9891" );
                String s;
            put( "\u047d", s = "\u6620\u5c04\u672c\u5730\u78c1\u76d8" );
            put( "\u047e", s = "\u6620\u5c04\u78c1\u76d8:" );
        put( "\u047f", s = "\u4e0d\u542f\u7528" );
            put( "\u0480", s = "\u5168\u90e8 (\u9ed8\u8ba4)" );
            put( "\u0481", s = "\u5168\u90e8 (HOB)" );
                put( "\u0482", s = "\u53ea\u7528\u5df2\u914d\u7f6e\u7684" );
                put( "\u0483", s = "\u5efa\u7acb\u8fde\u63a5" );
            put( "\u0484", s = "\u4f7f\u7528\u6b64\u663e\u793a:" );
            put( "\u0485", s = "\u663e\u793a\u8fde\u63a5\u680f" );
            put( "\u0486", s = "\u989c\u8272" );
        put( "\u0487", s = "\u7cfb\u7edf\u8d44\u6e90" );
            put( "\u0488", s = "\u626b\u63cf\u673a" );
                put( "\u0489", s = "\u542f\u7528 TWAIN \u91cd\u5b9a\u5411" );
            put( "\u048a", s = "\u667a\u80fd\u5361" );
                put( "\u048b", s = "\u542f\u7528\u667a\u80fd\u5361" );
        // A two-element array placed among String entries, so a lookup of this key returns an
        // array.
        put( "\u036f", new String[] {
            "\u627e\u5230\u4e00\u4e2a\u8fd8\u6ca1\u6709\u6620\u5c04\u5230\u7ec8\u7aef\u670d\u52a1\u5668\u7684\u78c1\u76d8\u3002",
            "\u60a8\u8981\u6620\u5c04\u8fd9\u4e2a\u78c1\u76d8\u5417?"
        } );
                put( "\u048d", s = "\u7ee7\u7eed" );
        put( "\u0500", s = "\u529f\u80fd" );
            put( "\u0501", s = "\u7cfb\u7edf\u7279\u5b9a\u6269\u5c55" );
            put( "\u0502", s = "Native RDP \u56fe\u5f62\u754c\u9762" );
            put( "\u0503", s = "True Windows" );
            put( "\u0504", s = "\u7cfb\u7edf\u4e8b\u4ef6\u901a\u77e5" );
            put( "\u0505", s = "Windows \u672c\u673a\u952e\u76d8" );
                put( "\u0506", s = "\u97f3\u9891\u7cfb\u7edf" );
                put( "\u0507", s = "RDP encryption level" );
                put( "\u0510", s = "\u6ca1\u6fc0\u6d3b" );
                put( "\u0511", s = "\u4e0d\u652f\u6301" );
                put( "\u0512", s = "\u90e8\u5206\u652f\u6301" );
                put( "\u0513", s = "\u652f\u6301" );
            put( "\u0520", s = "RDP negotiation \u5931\u8d25" );
            put( "\u0521", s = "\u670d\u52a1\u5668\u8981\u6c42 SSL\uff0c\u4f46\u662f HOBLink Secure \u6ca1\u88ab\u6fc0\u6d3b\u3002" );
            put( "\u0522", s = "\u4e0d\u652f\u6301\u7b2c\u4e09\u65b9\u5b89\u5168\u534f\u8bae\u3002" );
            put( "\u0523", s = "\u670d\u52a1\u5668\u7f3a\u5c11\u6709\u6548\u7684\u670d\u52a1\u5668\u8ba4\u8bc1\u8bc1\u4e66\u3002" );
            put( "\u0524", s = "\u6240\u9009\u7528\u7684\u5b89\u5168\u534f\u8bae\u4e0d\u4e00\u81f4\u3002" );
            put( "\u0525", s = "\u9ad8\u7ea7 RDP \u5b89\u5168\u8981\u6c42\u542f\u7528 CredSSP\uff0c\u4f46\u662fHOBLink JWT\u4e0d\u652f\u6301\u5b83\u3002" );
            put( "\u0526", s = "\u6545\u969c\u4ee3\u7801: " );
                put( "\u0527", s = "\u767b\u5f55 Windows" );
                // The double quotes around %1; are escaped as \" so that they become part of the
                // value.
                put( "\u0528", s = "\u8bf7\u8f93\u5165\u767b\u5f55\u4fe1\u606f\u6765\u8fde\u63a5 \"%1;\"\u3002" );
                put( "\u0529", s = "\u60a8\u8f93\u5165\u7684\u767b\u5f55\u4fe1\u606f\u65e0\u6548\u3002\u8bf7\u91cd\u65b0\u8f93\u5165\u3002" );
                put( "\u0530", s = "\u8fde\u63a5 \"%1;\" \u7684\u9ed8\u8ba4\u767b\u5f55\u4fe1\u606f\u4e0d\u53ef\u7528\u3002\u8bf7\u91cd\u65b0\u8f93\u5165\u3002" );
                put( "\u0531", s = "\u7528\u4e8e\u8fde\u63a5 \"%1;\" \u7684\u9ed8\u8ba4\u767b\u5f55\u4fe1\u606f\u4e0d\u53ef\u7528\u3002\u8bc1\u4e66\u7684 \u8bf7\u91cd\u65b0\u8f93\u5165\u3002" );
                // The %1; placeholder appears inside parentheses in the middle of the escaped
                // text.
                put( "\u0532", s = "\u767b\u5f55\u5931\u8d25(\u9519\u8bef\u7801 %1;). \u8bf7\u8f93\u5165\u65b0\u7684\u767b\u5f55\u4fe1\u606f" );
                put( "\u0533", s = "\u627e\u4e0d\u5230\u53d1\u5e03\u5e94\u7528\u7a0b\u5e8f \"%1;\"\u3002" );
                put( "\u0534", s = "\u627e\u4e0d\u5230\u540d\u4e3a \"%1;\" \u7684True Windows \u914d\u7f6e\u3002" );
            // One String whose three \n breaks split it into four lines. It carries three
            // placeholders: %1; and %2; in single quotes, and %3; bare. Since all of this is one
            // value, the line breaks travel with it and are not split into array elements.
            put( "\u0535",
                 s = "\u7ec8\u7aef\u670d\u52a1\u5668\u4e0a\u7684 HOB RD ES \u6a21\u5757\u6ca1\u505a\u51fa\u54cd\u5e94\u3002\nTrue Windows \u4e0d\u53ef\u7528\u3002\n\u6309 '%1;' \u6765\u65ad\u5f00\u670d\u52a1\u5668\u8fde\u63a5\u3002\n\u6309 '%2;' \u6765\u7b49\u5f85 %3; \u79d2\u3002" );
                put( "\u0536", s = "\u53d1\u751f\u610f\u5916\u9519\u8bef\u3002" );
            put( "\u0540", s = "\u641c\u7d22\u5df2\u5b8c\u6210\u3002\u8bf7\u4ece\u5217\u8868\u4e2d\u9009\u62e9\u4e00\u53f0\u670d\u52a1\u5668\u3002" );
            put( "\u0541", s = "\u641c\u7d22\u5df2\u5b8c\u6210\u3002\u8bf7\u4ece\u5217\u8868\u4e2d\u9009\u62e9\u4e00\u4e2a\u5e94\u7528\u7a0b\u5e8f\u3002" );
                put( "\u0550", s = "\u7f29\u5c0fHOBLink JWT True Windows Pure Java" );
            put( "\u0551", s = "\u5173\u95edHOBLink JWT True Windows Pure Java" );
                put( "\u0552", s = "\u6062\u590d" );
                put( "\u0553", s = "\u7f29\u5c0f" );
            put( "\u0554", s = "\u5173\u95ed" );
        put( "\u0560", s = "\u8f93\u5165\u65e0\u6548" );
            // Three placeholders: %1; wrapped in escaped double quotes, and %2; and %3; bare
            // between escaped text.
            put( "\u0561", s = "\u6587\u6846 \"%1;\" \u7684\u503c\u5fc5\u987b\u4ecb\u4e8e%2;\u548c%3;\u4e4b\u95f4!" );
            put( "\u0562", s = "\u6587\u6846 '%1;' \u4e0d\u53ef\u8c13\u7a7a!" );
        put( "\u0563", s = "\u5173\u95ed HOBLink JWT" );
            put( "\u0564", s = "\u8bf7\u7a0d\u4faf\uff0c\u6b63\u5728\u5173\u95ed\u4f1a\u8bdd..." );
            put( "\u0565", s = "\u9000\u51fa JWT" );
        put( "\u0570", s = "\u5b89\u5168\u8b66\u544a" );
            // The \n\n pairs put an empty line before and after the %1; placeholder, and both
            // breaks are stored in the value.
            put( "\u0571", s = "\u8fdc\u7a0b\u8ba1\u7b97\u673a\u4e0d\u53ef\u4fe1\u4efb!\n\n\u8bc1\u4e66\u9a8c\u8bc1\u5931\u8d25\u7684\u539f\u56e0:\n%1;\n\n\u4f60\u8981\u63a5\u53d7\u6b64\u8bc1\u4e66\u5417\uff1f?" );
            put( "\u0572", s = "\u672a\u77e5\u6839\u8bc1\u4e66!" );
            put( "\u0573", s = "Peer \u8bc1\u4e66\u88ab\u540a\u9500!" );
            put( "\u0574", s = "Peer \u8bc1\u4e66\u5df2\u8fc7\u671f\u6216\u65e0\u6548!" );
            put( "\u0575", s = "Peer \u8bc1\u4e66\u65e0\u6548!" );
            put( "\u0576", s = "\u6839\u8bc1\u4e66\u5df2\u8fc7\u671f\u6216\u65e0\u6548!" );
            put( "\u0577", s = "\u6839\u8bc1\u4e66\u65e0\u6548!" );
            put( "\u0578", s = "\u4e2d\u95f4\u7ea7\u8bc1\u4e66\u5df2\u8fc7\u671f\u6216\u65e0\u6548!" );
            put( "\u0579", s = "\u4e2d\u95f4\u7ea7\u8bc1\u4e66\u65e0\u6548!" );
            put( "\u057a", s = "\u672a\u77e5\u9519\u8bef %1;!" );
        put( "\u057b", s = "\u8bc1\u4e66\u8be6\u7ec6\u4fe1\u606f" );
            put( "\u057c", s = "\u53d1\u884c\u4eba:" );
            put( "\u057d", s = "\u4e3b\u9898:" );
            put( "\u057e", s = "\u6709\u6548\u671f:" );
            // Two placeholders, %1; and %2;, separated by escaped text.
            put( "\u057f", s = "\u4ece %1; \u5230 %2;" );
            put( "\u0580", s = "\u5e8f\u5217\u53f7:" );
            put( "\u0581", s = "\u6307\u7eb9:" );
            put( "\u0582", s = "\u6c38\u8fdc\u63a5\u53d7\u6b64\u8bc1\u4e66" );
            put( "\u0583", s = "\u63a5\u53d7" );
            put( "\u0585", s = "\u62d2\u7edd" );
        // Uses a carriage return \r as its break, where other multi-line values use \n. It carries
        // two placeholders, the second one right after "CN=".
        put( "\u0586", s = "The target address (%1;) does not match the\rcertificate's common name (CN=%2;)!" );
                put( "\u0590", s = "WSP \u52a8\u6001\u8fde\u63a5" );
            put( "\u0591", s = "\u540d\u79f0\u6216 IP \u5730\u5740:" );
            put( "\u0592", s = "\u7aef\u53e3:" );
            put( "\u0593", s = "VNC \u5bc6\u7801:" );
            put( "\u0594", s = "\u4f7f\u7528\u5e26SSL \u7684 VNC" );
            put( "\u0595", s = "\u542f\u7528VNC\u8fde\u63a5\u5171\u4eab" );
            put( "\u0596", s = "\u8bf7\u8f93\u5165\u8fde\u63a5\u6570\u636e\u3002" );
            // One \n separates the part containing %1; from the final escaped sentence.
            put( "\u0597", s = "\u9519\u8bef: %1;.\n\u8bf7\u91cd\u8bd5\u3002" );
    }

}
