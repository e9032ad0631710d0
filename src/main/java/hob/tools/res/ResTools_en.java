/*
 * Registers the English texts, dialog sizes and help paths of the tools package under keys through
 * the inherited putResource, using the same keys as the German and Spanish tables. Strings may be
 * MessageFormat-style patterns with numbered placeholders, some using choice formats for plurals.
 */
package hob.tools.res;

import hob.tools.ResourceTable;

import java.awt.Dimension;

/**
 * This class provides the English resources of the tools package, such as
 * {@link java.awt.Dimension} values and resource strings.
 */
public class ResTools_en extends ResourceTable {

    /**
     * Entries are registered one putResource call at a time; the grouping comments below mark the
     * dialogs the keys belong to.
     */
    protected final void loadResources() {
        // Padded with two spaces on each side, as in the other locales.
        putResource("\u0100", "  OK  ");
        putResource("\u0101", "Cancel");
        putResource("\u0102", "Yes");
        putResource("\u0103", "No");
        putResource("\u0104", "Help");
        // Width 332 and height 150, shared with the Spanish table; the German table uses 365.
        putResource("\u0105", new Dimension(332, 150));
        putResource("\u0106", "Yes to all");
        putResource("\u0107", "No to all");
        putResource("\u0108", "New");
        // "Delete" is registered again under a later key, so both keys give the same text.
        putResource("\u0109", "Delete");
        putResource("\u010a", "Set");
        putResource("\u010b", "Undo");
        putResource("\u010c", "Default");
        // Also repeated under the last key of this block.
        putResource("\u010d", "Close");
        putResource("\u010e", "Information");
        putResource("\u010f", "The data has changed. Do you want to save the changes?");
        putResource("\u0110", "Example Terminal");
        putResource("\u0111", "Add");
        putResource("\u0112", "Update");
        putResource("\u0113", "Delete");
        putResource("\u0114", "Delete all");
        putResource("\u0115", "Cut");
        putResource("\u0116", "Copy");
        putResource("\u0117", "Copy All");
        putResource("\u0118", "Copy Append");
        putResource("\u0119", "Paste");
        // No space after "Copy": {0} = "" and {1} = "Session" give "Copy of Session", while {0} =
        // " (2)" gives "Copy (2) of Session".
        putResource("\u011a", "Copy{0} of {1}");
        putResource("\u011b", "Close");

        // Custom Color Chooser strings
        putResource("\u01a0", "Custom Color Dialog");
        putResource("\u01a1", "Red");
        putResource("\u01a2", "Blue");
        putResource("\u01a3", "Green");
        putResource("\u01a4", "Preview");
        putResource("\u01a5", "Custom Colors");

        // print dialog strings
        putResource("\u0201", "Local Printer");
        putResource("\u0202", "Easy Print");
        putResource("\u0203", "LPR / LPD Printer");
        putResource("\u0204", "IP Printer");
        putResource("\u0205", "Print to File");
        putResource("\u0206", "Port");
        putResource("\u0207", "Name:");
        putResource("\u0208", "Driver:");
        putResource("\u020a", "Comment:");
        putResource("\u020b", "IP Address:");
        putResource("\u020c", "IP Port:");
        putResource("\u020d", "Queue:");
        putResource("\u020e", "Mode:");
        putResource("\u020f", "buffer data");
        putResource("\u0210", "with 0 length");
        putResource("\u0211", "with maximum length");
        // The newline splits the message into two lines when shown by a label that breaks at '\n'.
        putResource("\u0212",
            "The name \"{0}\" is already in use.\n" +
            "Please specify a different name.");
        putResource("\u0213", "File:");
        putResource("\u0214", "Append to File");
        putResource("\u0215", "File Numbering");
        putResource("\u0216", "Replace");
        putResource("\u0217", "...");
        putResource("\u0218", "Prompt user");
        putResource("\u0219", "Print to Port");
        putResource("\u021e", "Select Printer");
        putResource("\u021a", "File");
        putResource("\u021b", "Select Windows Printer");
        putResource("\u021c", "Show Dialog at next print");
        putResource("\u021d", "to Windows Default Printer");
        putResource("\u021f", "Printer port:");
        putResource("\u0220", "IP Local Port:");
        putResource("\u0222", "Use printer:");
        putResource("\u0223", "Use default printer");
        // Same text as the earlier "Prompt user" entry under another key.
        putResource("\u0224", "Prompt user");
        putResource("\u0225", "Prompt always");
        putResource("\u0226", "Other");
        putResource("\u0227", "Windows Printer name:");

        // dialog dimensions
        putResource("\u0230", new Dimension(400, 200));
        putResource("\u0231", new Dimension(400, 200));
        putResource("\u0232", new Dimension(400, 270));
        putResource("\u0233", new Dimension(500, 200));
        putResource("\u0234", new Dimension(500, 200));
        putResource("\u0235", new Dimension(525, 200));
        putResource("\u0236", new Dimension(475, 200));
        putResource("\u0237", new Dimension(750, 600));

        // file chooser dialog strings
        putResource("\u0250", "Path:");
        putResource("\u0251", "Directories:");
        putResource("\u0252", "My Computer");

        putResource("\u025a", "Screen name already in use, do you want to overwrite with this screen?");

        // Begins with a space, as the German value does.
        putResource("\u025b", " Connection to host disconnected");

        // Concatenated at compile time into one constant.
        putResource("\u0260", "JTerm not started. Start JTerm either manually or create " +
                "startlauncher.properties file. Press help button for more information");

        // connection failure message strings
        putResource("\u0270", "Connection {0} failed: {1}");
        // Trailing space keeps appended error text separated.
        putResource("\u0271", "Connection failed with error ");

        // Add extension dialog
        putResource("\u0300", "Add Extension");
        putResource("\u0301", "Extension:");
        putResource("\u0302", "Application");
        putResource("\u0303", "Application:");
        putResource("\u0304", "File Extensions:");
        putResource("\u0305", "Create Shortcut on Desktop");
        putResource("\u0306", "Create Shortcut in Start Menu");
        putResource("\u0307", "Program Group:");
        putResource("\u0308", "Common");
        putResource("\u0309", "Personal");
        putResource("\u030a", "True Windows Client Settings");

        // Constraint strings for numeric/text fields
        putResource("\u0500", "Please enter a number.");
        putResource("\u0501", "Please enter a number between {0} and {1}.");
        // The choice picks the noun by {0}: 1 gives "exactly 1 character long", 5 gives "exactly 5
        // characters long"; values below 1 fall to the first choice, "character".
        putResource("\u0502",
            "Enter a string exactly {0} {0,choice,1#character|2#characters} long.");
        putResource("\u0503", "This string cannot be left empty.");
        putResource("\u0504", "This string must have at least {0} characters.");
        // Uses the second argument {1} for both the number and the choice, so callers supply two
        // arguments even though {0} is unused.
        putResource("\u0505",
            "This string cannot exceed {1} {1,choice,1#character|2#characters}.");
        putResource("\u0506",
            "The selected printer has not been configured properly. Use Configure... button to set it up accordingly.");
        putResource("\u0507", "Path is invalid or does not exist.");
        putResource("\u0508",
            "Path does not exist or does not use the correct Universal Naming Convention.");
        // {0} takes the inaccessible item.
        putResource("\u0509", "{0} is not accessible. Try again?");

        // paths for help files
        putResource("HELPBASE", "help/en/JTerm/Content/");
        putResource("SHRHELPBASE", "help/en/JTerm/Content/shared/");
        putResource("HELPBASEJWT", "help/en/jwt/Content/");
    }

}
