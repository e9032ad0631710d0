/*
 * Registers the Spanish texts, dialog sizes and help paths of the tools package under the same
 * keys as the English and German tables, through the inherited putResource. Sizes repeat the
 * English values and the help paths point at the English help directories.
 */
package hob.tools.res;

import hob.tools.ResourceTable;

import java.awt.Dimension;

public class ResTools_es extends ResourceTable {

    /**
     * Every value here is registered under a key already used by the other locale tables.
     */
    protected final void loadResources() {
        // Padded with two spaces on each side like the other locales' captions.
        putResource("\u0100", "  Aceptar  ");
        putResource("\u0101", "Cancelar");
        putResource("\u0102", "Si");
        putResource("\u0103", "No");
        putResource("\u0104", "Ayuda");
        // Same size as the English entry for this key.
        putResource("\u0105", new Dimension(332, 150));
        putResource("\u0106", "Si a todo");
        putResource("\u0107", "No a todo");
        putResource("\u0108", "Nuevo");
        putResource("\u0109", "Eliminar");
        putResource("\u010a", "Aplicar");
        putResource("\u010b", "Deshacer");
        putResource("\u010c", "Predeterminado");
        // Also registered under the last key of this block.
        putResource("\u010d", "Cerrar");
        putResource("\u010e", "Información");
        // The inverted question mark is a non-ASCII literal, so the source encoding used when
        // compiling matters.
        putResource("\u010f", "Los datos han cambiado. ¿Desea guardar los cambios?");
        putResource("\u0110", "Example Terminal");
        putResource("\u0111", "Agregar");
        putResource("\u0112", "Actualizar");
        // Same text as the earlier "Eliminar" entry.
        putResource("\u0113", "Eliminar");
        putResource("\u0114", "Eliminar todo");
        putResource("\u0115", "Cortar");
        putResource("\u0116", "Copiar");
        putResource("\u0117", "Copiar todo");
        putResource("\u0118", "Copiar agregado");
        putResource("\u0119", "Pegar");
        // As in English, {0} follows "Copia" directly, so {0} = " (2)" and {1} = "Sesión" give
        // "Copia (2) de Sesión".
        putResource("\u011a", "Copia{0} de {1}");
        putResource("\u011b", "Cerrar");

        // Custom Color Chooser strings
        putResource("\u01a0", "Diálogo de Colores personalizados");
        putResource("\u01a1", "Rojo");
        putResource("\u01a2", "Azul");
        putResource("\u01a3", "Verde");
        putResource("\u01a4", "Previsualizar");
        putResource("\u01a5", "Colores Personalizados");

        // print dialog strings
        putResource("\u0201", "Impresora Local");
        putResource("\u0202", "Easy Print");
        putResource("\u0203", "Impresiora LPR / LPD");
        putResource("\u0204", "Impresora IP");
        putResource("\u0205", "Imprimir a archivo");
        putResource("\u0206", "Puerto");
        putResource("\u0207", "Nombre:");
        putResource("\u0208", "Controlador:");
        putResource("\u020a", "Comentario:");
        putResource("\u020b", "Dirección IP:");
        putResource("\u020c", "Puerto IP:");
        putResource("\u020d", "Cola de Impresión:");
        putResource("\u020e", "Modo:");
        putResource("\u020f", "Datos de buffer");
        putResource("\u0210", "con tamaño 0 ");
        putResource("\u0211", "con tamaño máximo");
        // The newline yields two lines in a label that splits at '\n'; {0} takes the name.
        putResource("\u0212",
            "El nombre \"{0}\" ya está en uso.\n" +
            "Escriba un nombre diferente.");
        putResource("\u0213", "Archivo:");
        putResource("\u0214", "Agregar al Archivo");
        putResource("\u0215", "Numeración de Archivos");
        putResource("\u0216", "Reemplazar");
        putResource("\u0217", "...");
        putResource("\u0218", "Preguntar al usuario");
        putResource("\u0219", "Imprimir a Puerto");
        putResource("\u021e", "Seleccionar Impresora");
        putResource("\u021a", "Archivo");
        putResource("\u021b", "Seleccionar Impresora de Windows");
        putResource("\u021c", "Mostrar diálogo en la siguiente impresión");
        putResource("\u021d", "a la impresora predeterminada de Windows");
        putResource("\u021f", "Puerto de Impresora:");
        putResource("\u0220", "Puerto Local IP:");
        putResource("\u0222", "Usar Impresora:");
        putResource("\u0223", "Usar Impresora predeterminada");
        // Same text as the earlier "Preguntar al usuario" key.
        putResource("\u0224", "Preguntar al usuario");
        putResource("\u0225", "Preguntar Siempre");
        putResource("\u0226", "Otras");
        putResource("\u0227", "Nombre de la Impresora de Windows:");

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
        putResource("\u0250", "Ruta:");
        putResource("\u0251", "Directorios:");
        putResource("\u0252", "Mi PC");

        putResource(
            "\u025a",
            "El nombre de pantalla ya está en uso, ¿desea sobreescribir con esta pantalla?"
        );

        // Unlike the English and German values, this one has no leading space.
        putResource("\u025b", "La conexión con el host ha sido disconectada");

        // Joined with + into a single constant string.
        putResource("\u0260", "JTerm no está iniciado. Inicie JTerm manualmente o cree un archivo " +
                "startlauncher.properties. Para más información presione el botón de Ayuda.");

        // connection failure message strings
        putResource("\u0270", "La conexión {0} ha fallado: {1}");
        // Trailing space separates any text appended after it.
        putResource("\u0271", "La conexión ha fallado con el error ");

        // Add Extension dialog
        putResource("\u0300", "Agregar Extensión");
        putResource("\u0301", "Extensión:");
        putResource("\u0302", "Aplicación");
        putResource("\u0303", "Aplicación:");
        putResource("\u0304", "Extensiones de Archivo:");
        putResource("\u0305", "Crear un Acceso en el Escritorio");
        putResource("\u0306", "Crear un Acceso en el Menú Inicio");
        putResource("\u0307", "Grupo de Programas:");
        putResource("\u0308", "Común");
        putResource("\u0309", "Personal");
        putResource("\u030a", "Configuraciones del cliente TrueWindows");

        // Constraint strings for numeric/text fields
        putResource("\u0500", "Inserte un número por favor .");
        putResource("\u0501", "Inserte un número entre {0} y {1}.");
        // The choice format selects the noun from {0}: 1 takes the first form, 2 and above the
        // second, and values below 1 also the first.
        putResource("\u0502",
            "Escriba una cadena de exactamente {0} {0,choice,1#caracter|2#caracters} de larga.");
        putResource("\u0503", "Esta cadena no puede dejarse vacía.");
        putResource("\u0504", "Esta cadena debe tener al menos {0} caracteres.");
        // Like the other locales, this uses argument {1} for both number and choice.
        putResource("\u0505",
            "Esta cadena no se puede exceder de {1} {1,choice,1#caracter|2#caracters}.");
        // The message is assembled from two literals joined with +.
        putResource(
            "\u0506",
            "La impresora seleccionada no está configurada correctamente. " +
            "Utilize el botón Configurar para configurarla adecuadamente."
        );
        putResource("\u0507", "La ruta es inválida o no existe.");
        // Two literals joined with +; the space at the end of the first keeps the words apart.
        putResource(
            "\u0508",
            "La ruta no existe o no está utiliando correctamente la " +
            "Convención de Nombres Universales."
        );
        // {0} takes the item that could not be accessed.
        putResource("\u0509", "{0} no es accesible.¿Intentar nuevamente?");

        // paths for help files
        putResource("HELPBASE", "help/en/JTerm/Content/");
        putResource("SHRHELPBASE", "help/en/JTerm/Content/shared/");
        putResource("HELPBASEJWT", "help/en/jwt/Content/");
    }

}
