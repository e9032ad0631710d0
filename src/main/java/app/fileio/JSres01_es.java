/*
 * Fills the Spanish resource table with put calls, one per single-character key, giving Spanish
 * text entries, Integer entries equal to those of the German and English classes, and the code
 * "es" under the last key.
 */
package app.fileio;

public final class JSres01_es extends LocalizedResources
{
    protected final void loadResources ()
    {
      put("\u0100","Ruta:");
      put("\u0101","Directorios:");
      put("\u0102","Ra\u00edz:");
      put("\u0103","Computadora");
      put("\u0104","Aceptar");
      put("\u0105","Cancelar");
      put("\u0106","Ayuda");
      put("\u0107","Impresora");
      
      put("\u0108","Autenticaci\u00f3n SOCKS");
      put("\u0109","Inserte los datos de acceso para el Proxy SOCKS");
      put("\u0110","Nombre de Usuario:");
      put("\u0111","Contrase\u00f1a:");
      put("\u0112","Entrada:");
      put("\u0113","Firmarse");
      put("\u0114","Seleccionar Servidor");
      put("\u011b","Las contrase\u00f1as introducidas no son iguales. Por favor intentela a escribir.");
      put("\u0115","Cambie la Contrase\u00f1a");
      put("\u0116","Nueva Contrase\u00f1a:");
      put("\u0117","Confirmar contrase\u00f1a:");
      put("\u0118","Seleccione uno de los siguientes servidores:");
      put("\u0119","Intentando conectarse al servidor. Por favor espere.");
      put("\u011a","Tiempo de espera para la conexi\u00f3n:\n%1; segundos.");
      
      put("\u0120","Seleccionar una impresora");
      put("\u0121","Impresora:");

      put("\u0200","Recursos web adicionales");
      put("\u0201","Elija una librer\u00eda");
      put("\u0202","Importar librer\u00eda");
      put("\u0203","SO");
      put("\u0204","Sub SO");
      put("\u0205","arch.");
      put("\u0206","llave");
      put("\u0207","archivo importado");
      put("\u0208","dependencias");
      // These six Integer values are identical in the German, English and Spanish classes: 80, 80,
      // 50, 80, 300 and 200.
      put("\u0210",new Integer(80));
      put("\u0211",new Integer(80));
      put("\u0212",new Integer(50));
      put("\u0213",new Integer(80));
      put("\u0214",new Integer(300));
      put("\u0215",new Integer(200));
      put("\u0220","Agregar");
      put("\u0221","Actualizar");
      put("\u0222","Eliminar");
      put("\u0223","Archivo de libreria:");
      put("\u0224","Sistema Operativo:");
      put("\u0225","Sub Sistema Operativo:");
      put("\u0226","Arquitectura de Procesador:");
      put("\u0227","Dependencias:");
      put("\u0228","Nombre de llave:");
      put("\u0230","Error: ");
      put("\u0231","No se pudo importar la librer\u00eda.");
      put("\u0232","Ya existe actualmente una entrada similar.");
      put("\u0233","Los nombres de las llaves que comienzan con 'hob'. est\u00e1n reservados");
      // The message is split into two literals joined with +; the compiler folds them into one
      // constant, so the stored text is the same as a single literal would give.
      put("\u0234","El nombre de una llave no debe contener ninguno"+
         " de los siguientes caracteres:\n@ _ \\ / : * ? \" < > |");
      
      // The language code ends the table.
      put("\u0240","es");
    }
}
