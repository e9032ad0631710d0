/*
 * Holds eight string fields describing one entry and derives numeric codes from them. parseFields
 * matches fields 3 and 2, upper-cased, against the static pattern tables func and subArr, and
 * parses fields 4 and 1 with SystemInfo.parseVersion. It packs mode, depth, height and width into
 * array, using -1 where nothing matched. initLists loads three KeyCommandMerger objects once and
 * exposes the merged lists as index, name and auxList.
 */
package hob.rdpsound;

import app.fileio.SystemInfo;

final class KeyboardMap
{
    private static String[] func = {"", "", "", "", "", "", "", "", "", ""};
    private static String[] subArr = {"", "", "", "", "", ""};
    private boolean listsLoaded = false;
    private KeyCommandList[] window = new KeyCommandList[3];
    public String[] str = new String[8];
    /**
     * Must hold three mergers before initLists runs, since it dereferences each one.
     */
    KeyCommandMerger[] ctx = new KeyCommandMerger[3];
    public int height;
    public int width;
    public int depth;
    public int mode;
    public int[] array;
    public KeyCommandList index;
    public KeyCommandList name;
    public KeyCommandList auxList;

    public KeyboardMap()
    {
    }

    public final String getName()
    {
        return this.str[0];
    }

    public final String getTag()
    {
        return this.str[7];
    }

    /**
     * Runs only once per object; each merger loads from the keyboard and merges into a fresh list.
     */
    public final void initLists(AwtKeyboard kbrd)
    {
        if (!this.listsLoaded)
        {
            for (int i = 0; i < 3; ++i)
            {
                this.ctx[i].load(kbrd);
                this.window[i] = new KeyCommandList();
                this.ctx[i].mergeInto(this.window[i], true);
            }

            this.index = this.window[0];
            this.name = this.window[1];
            this.auxList = this.window[2];
            this.listsLoaded = true;
        }
    }

    // Each pattern starts with the match kind (0 equals, 1 prefix, 2 contains) and a result code
    private static int findMatch(String value, String[] strarr)
    {
        // Returns the index of the first matching pattern. The text to match starts at character
        // 2, and an unknown kind character throws an Error.
        for (int i = 0; i < strarr.length; ++i)
        {
            String entry;
            String suffix = (entry = strarr[i]).substring(2);
            boolean matches = false;

            switch (entry.charAt(0))
            {
                case 0:
                    matches = value.equals(suffix);
                    break;

                case 1:
                    matches = value.startsWith(suffix);
                    break;

                case 2:
                    matches = value.indexOf(suffix) != -1;
                    break;

                default:
                    throw new Error("");
            }

            if (matches)
            {
                return i;
            }
        }
        return -1;
    }

    public final void parseFields()
    {
        int match;

        if ((match = KeyboardMap.findMatch(this.str[3].toUpperCase(), KeyboardMap.func)) != -1)
        {
            // The result code is the pattern's second character taken as a number.
            this.mode = KeyboardMap.func[match].charAt(1);
        }
        else
        {
            this.mode = -1;
        }

        switch (this.mode)
        {
            // Mode 0 gives depth 0 only when field 4 parses to exactly 83886080, and mode 2 gives
            // depth 1 when it parses to 168034304 or more. Every other case, including no match,
            // gives -1.
            case 0:
            {
                int i1 = 0;

                if (SystemInfo.parseVersion(this.str[4]) == 83886080)
                {
                    i1 = 0;
                }
                else
                {
                    i1 = -1;
                }

                this.depth = i1;
                break;
            }

            case 2:
            {
                int i1 = 0;

                if (SystemInfo.parseVersion(this.str[4]) >= 168034304)
                {
                    i1 = 1;
                }
                else
                {
                    i1 = -1;
                }

                this.depth = i1;
                break;
            }

            default:
                this.depth = -1;
        }

        if ((match = KeyboardMap.findMatch(this.str[2].toUpperCase(), KeyboardMap.subArr)) != -1)
        {
            this.height = KeyboardMap.subArr[match].charAt(1);
        }
        else
        {
            this.height = -1;
        }

        // Width is the parsed field 1 as it comes, with no -1 fallback.
        this.width = SystemInfo.parseVersion(this.str[1]);
        this.array = new int[4];
        this.array[0] = this.mode;
        this.array[1] = this.depth;
        this.array[2] = this.height;
        this.array[3] = this.width;
    }

    /**
     * Joins fields 0, 3, 4, 2, 1 and 7 in that order.
     */
    public final String toString()
    {
        return "" + this.str[0] + "" + this.str[3] + "" + this.str[4] + "" + this.str[2] + "" + this.str[1] + "" + this.str[7];
    }
}
