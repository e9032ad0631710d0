/*
 * Spanish resource bundle for the evaluation-version notice. It uses the same keys as the German
 * and English bundles and is chosen through its _es suffix for Spanish locales. Values cover the
 * notice title and text, the remaining-days framing, error messages from the release check and
 * from launching a browser, button labels, a local page path and two web addresses.
 */
package hob.hlc.res;

import java.util.ListResourceBundle;

public class JTrelres_es extends ListResourceBundle {

    /**
     * Joining MSG_TRYOUT_REST and MSG_TRYOUT_TAIL around a count gives, for 12, "¡Quedan 12 días
     * para su evaluación!". MSG_TRYOUT is a String[], read with getStringArray or getObject, and
     * its final element is an empty string. PATH_HTML_LOCAL, URL_EXTEND and URL_WEBSHOP have the
     * same values as in the English bundle.
     */
    private static Object[][] translations = {
        {"MSG_TITLE", "Versión de Evaluación"},
        {"MSG_TRYOUT",
             new String[] {
                 "Usted está ejecutando una versión de evaluación. Use esta versión",
                 "solo para evaluar el producto y probar sus características.",
                 "No está permitido utlizar este programa con fines de ",
                 "negocio.\n ",
                 "El uso no autorizado de este programa o cualquier porción de el ",
                 "puede acarrearle severas penalidades civiles y criminales y ",
                 "será perseguido con el rigor máximo posible en términos de la",
                 "ley. Una versión licenciada de este producto está ",
                 "disponible por Examplesoft o cualquiera de sus distribuidores autorizados.\n",
                 "Visite nuestr sitio en la web en la dirección www.examplesoft-global.example ",
                 "__________________________________________\n",
                 ""
             }
        },
        {"MSG_TRYOUT_REST", "¡Quedan "},
        {"MSG_TRYOUT_TAIL", " días para su evaluación!"},
        {"MSG_ERROR", "Ha ocurrido un error mientras se verificaba la información de versión."},
        {"MSG_WRONG_TIME", "Ha ocurrido un error mientras se verificaba la información de versión. Tiempo de pruebas y demostración inválido."},
        {"MSG_CONTINUE", "Continuar pruebas"},
        {"MSG_ORDER", "Ordenar ahora"},
        {"MSG_EXTEND", "Extender el periodo de pruebas"},
        {"MSG_CANCEL", "Salir"},
        {"MSG_FINDING_EXCEPTION", "Excepción en el navegador: "},
        {"MSG_LOCALE_EXCEPTION", "Imposible localizar el navegador: "},
        {"MSG_INTERRUPTED_EXCEPTION", "Ocurrió InterruptedException mientras se lanzaba el navegador: "},
        {"MSG_EXCEPTION", "Excepción: "},
        {"MSG_RELFILE_NOTFOUND_APPLET", "Hay un problema con el caché de su navegador. Por favor, limpie el caché del navegador y recarge el applet."},
        {"MSG_RELFILE_NOTFOUND_APPLICATION", "Archivo de versión no encontrado."},
        {"PATH_HTML_LOCAL", "/webshop/webshop_en.htm"},
        {"URL_EXTEND", "http://www.examplesoft.example/evaluationkey-en.htm"},
        {"URL_WEBSHOP", "https://webshop.examplesoft.example/scripts/hauptseite.php?lang=eng"}
    };

    /**
     * Gives ListResourceBundle the static rows above, the same array on each call.
     */
    public Object[][] getContents() {
        return translations;
    }
}
