/*
 * French resource bundle for the evaluation-version notice, selected through its _fr suffix for
 * French locales. It has the same keys as the other JTrelres bundles: the title, the trial notice
 * as an array of fragments, the remaining-days framing, error texts, button labels, a local page
 * path and two web addresses. ListResourceBundle turns the rows from getContents into its lookup
 * by key.
 */
package hob.hlc.res;

import java.util.ListResourceBundle;

public class JTrelres_fr extends ListResourceBundle {

    /**
     * Here MSG_TRYOUT_REST carries the whole phrase and ends with ": ", while MSG_TRYOUT_TAIL is a
     * single space. Joining them around 12 gives "Jours restants pour tester: 12 ". MSG_TRYOUT is
     * a String[] that ends with a one-space element. The path and both web addresses have the same
     * values as in the English bundle.
     */
    private static Object[][] translations = {
        {"MSG_TITLE", "Testversion"},
        {"MSG_TRYOUT",
             new String[] {
                 "Vous utilisez une version d´évaluation. Notez que le produit ",
                 "n´a aucune restriction au niveau des fonctionalités, seul ",
                 "le temps de fonctionnement est restraint à la période ",
                 "indiquée en bas.\n",
                 "Vous n´êtes pas autorisé à utiliser cette version pour des fins commerciales.\n",
                 "Après vos tests, vous pouvez transformer cette version d´évaluation ",
                 "en version productive simplement en insertant le code clé que vous ",
                 "obtenez lors de l´achat des licenses.\n",
                 "Visitez www.examplesoft.example pour en apprende plus.\n",
                 "_______________________________________________\n",
                 " "
             }
        },
        {"MSG_TRYOUT_REST", "Jours restants pour tester: "},
        {"MSG_TRYOUT_TAIL", " "},
        {"MSG_ERROR", "La vérification des données d´autorisation a causée une erreur."},
        {"MSG_WRONG_TIME", "La vérification des données d´autorisation a causée une erreur. La période de test est invalide. "},
        {"MSG_CONTINUE", "Continuer test"},
        {"MSG_ORDER", "Commander maintenant"},
        {"MSG_EXTEND", "Prolonger période de test"},
        {"MSG_CANCEL", "Abandonner"},
        {"MSG_FINDING_EXCEPTION", "Navigateur n´a pas pu être identifié "},
        {"MSG_LOCALE_EXCEPTION", "Langage de navigateur n´a pas pu être identifié: "},
        {"MSG_INTERRUPTED_EXCEPTION", "InterruptedException durant lancemement du navigateur: "},
        {"MSG_EXCEPTION", "Exception: "},
        {"MSG_RELFILE_NOTFOUND_APPLET", "Fichier de données d´autorisation n´a pas été trouvé. Veuillez vider la mémoire tampon (cache) du navigateur et recharger la page web."},
        {"MSG_RELFILE_NOTFOUND_APPLICATION", "Fichier de données d´autorisation n´a pas été trouvé."},
        {"PATH_HTML_LOCAL", "/webshop/webshop_en.htm"},
        {"URL_EXTEND", "http://www.examplesoft.example/evaluationkey-en.htm"},
        {"URL_WEBSHOP", "https://webshop.examplesoft.example/scripts/hauptseite.php?lang=eng"}
    };

    /**
     * Returns the same static array on every call, so every instance of this bundle shares it.
     */
    public Object[][] getContents() {
        return translations;
    }
}
