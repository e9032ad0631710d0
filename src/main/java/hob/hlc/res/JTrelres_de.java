/*
 * German resource bundle for the evaluation-version notice. It holds a title, the trial notice in
 * several text fragments and the two strings that go around a remaining-days count. It also holds
 * error texts for the release-data check and for browser launching, four button labels, a local
 * page path and two web addresses. ResourceBundle.getBundle picks this class for a German locale
 * by its _de suffix. ListResourceBundle then calls getContents and fills its key lookup from the
 * returned rows.
 */
package hob.hlc.res;

import java.util.ListResourceBundle;

public class JTrelres_de extends ListResourceBundle {

    /**
     * Each row is a String key followed by its value, and ListResourceBundle rejects a null key or
     * value. MSG_TRYOUT holds a String[] rather than a String, so it has to be read with
     * getStringArray or getObject, because getString on it throws ClassCastException. Some of its
     * fragments end in "\n" and the last one is a single space.
     */
    private static Object[][] translations = {
        {"MSG_TITLE", "Testversion"},
        {"MSG_TRYOUT",
             new String[] {
                 "Sie arbeiten mit einer Testversion. F\u00fcr einen ausf\u00fchrlichen Test ",
                 "steht Ihnen der unten genannte Testzeitraum zur Verf\u00fcgung, ",
                 "in dem Sie diese voll funktionst\u00fcchtige Software ohne ",
                 "Einschr\u00e4nkungen verwenden d\u00fcrfen.\n",
                 "Diese Testversion ist nicht f\u00fcr die gewerbliche Nutzung",
                 "zugelassen.\n",
                 "Bitte lizenzieren Sie dieses Software-Produkt, wenn Sie",
                 "es in Ihrem Unternehmen einsetzen m\u00f6chten.\n ",
                 "Besuchen Sie uns im Word Wide Web www.examplesoft.example ",
                 "_______________________________________________\n",
                 " "
             }
        },
        {"MSG_TRYOUT_REST", "Es verbleiben noch "},
        {"MSG_TRYOUT_TAIL", " Tage zum Testen!"},
        {"MSG_ERROR", "W\u00e4hrend der Pr\u00fcfung der Releasedaten ist ein Fehler aufgetreten."},
        {"MSG_WRONG_TIME", "W\u00e4hrend der Pr\u00fcfung der Releasedaten ist ein Fehler aufgetreten. Der Testzeitraum ist unng\u00fcltig."},
        {"MSG_CONTINUE", "Weiter testen"},
        {"MSG_ORDER", "Jetzt bestellen"},
        {"MSG_EXTEND", "Test verl\u00e4ngern"},
        {"MSG_CANCEL", "Abbrechen"},
        {"MSG_FINDING_EXCEPTION", "Exception in finding browser: "},
        {"MSG_LOCALE_EXCEPTION", "Unable to locate browser: "},
        {"MSG_INTERRUPTED_EXCEPTION", "InterruptedException while launching browser: "},
        {"MSG_EXCEPTION", "Exception: "},
        {"MSG_RELFILE_NOTFOUND_APPLET", "Release Datei nicht gefunden. Bitte Browser 'cache' l\u00f6schen und Applet erneut laden."},
        {"MSG_RELFILE_NOTFOUND_APPLICATION", "Release Datei nicht gefunden."},
        {"PATH_HTML_LOCAL", "/webshop/webshop_de.htm"},
        {"URL_EXTEND", "http://www.examplesoft.example/evaluationkey-de.htm"},
        {"URL_WEBSHOP", "https://webshop.examplesoft.example/scripts/hauptseite.php?lang=ger"}
    };

    /**
     * Every call returns the same static array, so all instances of this class share one table.
     */
    public Object[][] getContents() {
        return translations;
    }
}
