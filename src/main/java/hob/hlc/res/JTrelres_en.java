/*
 * English resource bundle for the evaluation-version notice. It has the same keys as the German
 * bundle, and ResourceBundle.getBundle selects it through the _en suffix for English locales.
 * ListResourceBundle reads the rows once through getContents and serves lookups by key from them.
 * Most values are plain strings, but the notice under MSG_TRYOUT is an array of fragments.
 */
package hob.hlc.res;

import java.util.ListResourceBundle;

public class JTrelres_en extends ListResourceBundle {

    /**
     * MSG_TRYOUT_REST ends with a space and MSG_TRYOUT_TAIL starts with one. Joining them around a
     * count gives, for 12, "There are 12 days remaining for your evaluation!". Each
     * MSG_*_EXCEPTION value ends in ": ", so exception text can follow it directly. MSG_TRYOUT is
     * a String[] whose last element is an empty string.
     */
    private static Object[][] translations = {
        {"MSG_TITLE", "Evaluation Version"},
        {"MSG_TRYOUT",
             new String[] {
                 "You are running an evaluation version. Use this version",
                 "only to evaluate the product and test its features.",
                 "It is not permitted to use this program for business ",
                 "purposes.\n ",
                 "Unauthorized use of this program or any portion of it ",
                 "may result in severe civil and criminal penalties and ",
                 "will be prosecuted to the maximum extent possible",
                 "under law. A licensed  version of this product is ",
                 "available from Examplesoft or any authorized Examplesoft distributor.\n",
                 "Visit our web site at www.examplesoft-global.example ",
                 "__________________________________________\n",
                 ""
             }
        },
        {"MSG_TRYOUT_REST", "There are "},
        {"MSG_TRYOUT_TAIL", " days remaining for your evaluation!"},
        {"MSG_ERROR", "During checking the Release Info there occured an error."},
        {"MSG_WRONG_TIME", "During checking the Release Info there occured an error. Invalid tryout time."},
        {"MSG_CONTINUE", "Continue testing"},
        {"MSG_ORDER", "Order now"},
        {"MSG_EXTEND", "Extend Test Period"},
        {"MSG_CANCEL", "Exit"},
        {"MSG_FINDING_EXCEPTION", "Exception in finding browser: "},
        {"MSG_LOCALE_EXCEPTION", "Unable to locate browser: "},
        {"MSG_INTERRUPTED_EXCEPTION", "InterruptedException while launching browser: "},
        {"MSG_EXCEPTION", "Exception: "},
        {"MSG_RELFILE_NOTFOUND_APPLET", "There is an issue with your browser cache. Please clear browser cache and reload applet."},
        {"MSG_RELFILE_NOTFOUND_APPLICATION", "Release File not found."},
        {"PATH_HTML_LOCAL", "/webshop/webshop_en.htm"},
        {"URL_EXTEND", "http://www.examplesoft.example/evaluationkey-en.htm"},
        {"URL_WEBSHOP", "https://webshop.examplesoft.example/scripts/hauptseite.php?lang=eng"}
    };

    /**
     * Returns the shared static table itself, not a new array, on every call.
     */
    public Object[][] getContents() {
        return translations;
    }
}
