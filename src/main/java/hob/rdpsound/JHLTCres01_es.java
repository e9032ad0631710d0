/*
 * Registers Spanish display texts with the LocalizedResources base class. Each call pairs a key
 * with a value. Most keys are a single character written as a Unicode escape. putString stores one
 * string and putStringArray stores a string array. The constructor only runs the superclass
 * constructor, so entries are stored only when loadResources runs, and nothing in this class reads
 * them back. Multi-line messages and alternating tables are kept as arrays. In the keyboard layout
 * table, which alternates display name and layout identifier, pair i sits at indices 2i and 2i+1,
 * so pair 10, "Inglés (Reino Unido)", is element 20 and its identifier "uk" is element 21.
 */
package hob.rdpsound;

import app.fileio.LocalizedResources;

/**
 * Spanish translations of the HOBLink JWT resources.
 * 
 * @see app.fileio.LocalizedResources
 */
public class JHLTCres01_es extends LocalizedResources {
/**
 * Creates a <code>JHLTCres01_es</code> object.
 */
	public JHLTCres01_es () {
		// Runs only the no-argument superclass constructor. This constructor never calls
		// loadResources itself, so creating the object adds no entries of its own.
		super ();
	}
/**
 * Registers the Spanish resources.
 */
	protected final void loadResources () {
		
		// The method is final, so a subclass cannot replace this table; it can only add to what
		// the base class offers. Every key in this method is registered exactly once, so no later
		// call here overwrites an earlier one. That means the order of the calls does not decide
		// which text a key ends up with. Several keys share the same text, such as "Ayuda",
		// "Cancelar", "Si" and "No", yet they stay separate entries. Editing one of them leaves
		// the others unchanged.
		putString ( "\u0102", "Conectándose al servidor. Espere unos instantes." );
		putString ( "\u0103", "HOBLink JWT - Configuraciones de Inicio" );
		putString ( "\u0106", "Nombre de servidor o dirección IP:" );
		putString ( "\u0107", "Puerto:" );
		putString ( "\u0110", "Servidores Disponibles:" );
		// This key holds the same word as the key registered a few lines below under the help
		// heading. They are distinct entries, so a change to one text is not reflected in the
		// other.
		putString ( "\u0276", "Ayuda" );
		
		putString ( "\u0118", "Acceso de Entrada" );
		
		putString ( "\u0119", "Pantalla" );
		
		putString ( "\u0121", "Cortar y pegar" );
		putString ( "\u0122", "Permitir compartir el portapapeles" );
		
		putString ( "\u0123", "Ayuda" );
		
		// Labels for the automatic logon group. The user name, password and domain labels end in a
		// colon because each names an input field rather than a choice.
		putString ( "\u0124", "Firmarse automáticamente" );
		putString ( "\u0125", "Nombre de Usuario:" );
		putString ( "\u0126", "Contraseña:" );
		putString ( "\u0127", "Nombre del Dominio:" );
		
		putString ( "\u0128", "Teclado" );
		putString ( "\u0129", "Distribución del teclado:" );
		putString ( "\u0214", "Usar HOB Single SignOn" );
		
		// The two size choices are followed by width and height labels and four fixed sizes. The
		// fixed sizes are written in digits with " x " between width and height, for example 1024
		// x 768, and need no translation.
		putString ( "\u0141", "Tamaño por defecto" );
		putString ( "\u0142", "Tamaño definido por el usuario" );
		putString ( "\u0143", "Ancho:" );
		putString ( "\u0144", "Alto:" );
		putString ( "\u0145", "640 x 480" );
		putString ( "\u0146", "800 x 600" );
		putString ( "\u0147", "1024 x 768" );
		putString ( "\u0148", "1280 x 1024" );
		
		putString ( "\u0151", "Applet" );
		
		// Three display-mode labels. The third is kept in its source-language wording rather than
		// translated.
		putString ( "\u0153", "Siempre maximizado" );
		putString ( "\u0154", "Pantalla completa" );
		putString ( "\u0155", "Seamless" );
		
		// The "\r" inside the literal is a carriage-return character that becomes part of the
		// stored label. Any edit must keep it as the escape, not as a typed line break, which Java
		// does not allow inside a string literal.
		putString ( "\u0157", "Contraseña para la base de\rdatos del certificado:" );
		putString ( "\u0158", "Impresoras" );
		putString ( "\u0159", "Mapear impresoras\rautomáticamente:" );
		// Three mutually exclusive printer-mapping choices follow the "\r"-split heading above,
		// then two labels for the mapping method and one for a direct connection.
		putString ( "\u015a", "Usar solo las impresoras configuradas" );
		putString ( "\u0160", "Mapear todas las impresoras" );
		putString ( "\u0161", "Solo la impresora predeterminada" );
		putString ( "\u0162", "Mapeo de impresora (HOB)" );
		putString ( "\u0163", "Mapeo de impresora (estándard)" );
		putString ( "\u0164", "Conexión directa" );
		putString ( "\u0171", "Sistema por defecto" );
		// The "[%]" here is a literal percent sign in the label. It is not a numbered marker,
		// since those always take the form %n; with a digit and a semicolon.
		putString ( "\u0172", "Proporción de pantalla [%]" );
		putString ( "\u0173", "Puerto Proxy:" );
		putString ( "\u0174", "Buscando servidores. Por favor espere..." );
		putString ( "\u0330", "Buscando aplicaciones. Por favor espere..." );
		putString ( "\u0177", "Balanceo de cargas" );
		putString ( "\u0179", "HOBLink JWT - desconectar" );
		// The three leading spaces and the trailing space are part of the stored value. Trimming
		// them changes the registered text.
		putString ( "\u0180", "   Código de error " );
		putString ( "\u0181", "Fin" );
		putString ( "\u0182", "Conectar de nuevo" );
		putString ( "\u0331", "Razón:" );
		putString ( "\u0183", "HOBLink JWT - Error" );
		putString ( "\u0184", "HOBLink JWT - Advertencia" );
		putString ( "\u0185", "HOBLink JWT - Balanceo de cargas" );
		// The two keys on this line and the next carry identical text. Both must be edited if the
		// wording changes, because neither refers to the other.
		putString ( "\u0186", "Información del usuario para el balanceo de cargas HOB" );
		putString ( "\u0187", "Información del usuario para el balanceo de cargas HOB" );
		putString ( "\u0188", "Cancelar" );
		putString ( "\u034e", "Aceptar" );
		// This text ends in a space, and the next two begin with one. These edge spaces belong to
		// the stored values and must survive any translation change.
		putString ( "\u0207", "Archivo del certificado " );
		putString ( "\u0208", " no se pudo abrir." );
		putString ( "\u0209", " no pudo ser escrito." );
		
		// The quoted button names inside this message are literal copies of the texts registered
		// under the 'Aceptar' and 'Cancelar' keys. They are not built from those entries, so
		// renaming a button leaves these lines unchanged.
		putStringArray ( "\u0178", 
			new String [] { "De click en 'Aceptar' para desconectarse del servidor.", 
							"Todos los programas continuarán ejecutándose.",
							"De click en 'Cancelar' para continuar con la sesión." } );
		// Stored as a two-element array, one sentence per element, in the order shown.
		putStringArray ( "\u0350", 
			new String [] { "Desconexión de sesiones no esta permitido.", 
							"Por Favor salga de su sesion, usando Start - Logoff." } );
		// pairs of displayed keyboard layout name and layout identifier
		putStringArray ( "\u0135",
			new String [] { "Predeterminado del Sistema", "default",
							"Arábigo (Egipto)", "arabicegypt",
							"Búlgaro", "bulgarian",
							"Canadiense (Multilingue)", "canadian",
							"Chino", "chinese",
							"Croata", "croatian",
							"Checo", "czech",
							"Danés", "danish",
							"Holandés", "dutch",							
							"Inglés (Internacional)", "australian",
							"Inglés (Reino Unido)", "uk",
							"Inglés (Estados Unidos)", "us",
							"Finlandés", "finnish",
							"Flamenco", "flemish",
							"Francés", "french",
							"Francés (Bélgica)", "belgian",
							"Francés (Canadá - antiguo)", "frenchcanadian",
							"Francés (Canadá - estándard)","frenchcanadianstandard",				 
							"Francés (Numérico)", "frenchnumerical",
							"Francés (Suiza)", "swissfrench",							   
							"Alemán", "german",
							"Alemán (Suiza)", "swissgerman",
							"Griego", "greek",
							"Hebreo", "hebrew",
							"Húngaro", "hungarian",
							"Islandés", "icelandic",
							"Italiano", "italian",
							"Japonés", "japanese",
							"Japonés (IME)", "japanese_ime",
							"Coreano", "korean",
							"Noruego", "norwegian",
							"Polaco", "polish",
							"Polaco (214)", "polish214",
							"Portugués", "portuguese",
							"Portugués (Brasil)", "brazil",
							"Rumano", "romanian",
							"Ruso", "russian",
							"Eslovaco", "slovak",
							"Esloveno", "slovenian",
							"Español", "spanish",
							"Español (Latinoamérica)", "spanishlatin",
							"Sueco", "swedish",
							"Tailandés (Kedmanee)", "thai",
							"Turco (F-Type)", "turkishf",
							"Turco (Q-Type)", "turkishq",
							"Ucraniano", "ukrainian" } );
		// From here the connection and initialisation failures are stored as arrays. The first
		// element is a short heading and later elements add detail. The four SSL failures that
		// follow share the same first element and differ only in their second.
		putStringArray ( "\u0190",
			new String [] { "La conexión ha fallado", "Imposible conectarse al servidor" } );
		putStringArray ( "\u0275",
			new String [] { "La conexión ha fallado debido a que el nivel de encriptación FIPS no está soportado.", "Por favor reduzca el nivel de encriptación en su servidor o", "contacte a su administrador." } );
		putStringArray ( "\u0196",
			new String [] { "Imposible conectarse al servidor", 
							"La conexión ha fallado debido a la siguiente razón:", "" } );
		putStringArray ( "\u0197",
			new String [] { "Ha fallado la inicialización SSL",
							"Imposible cargar las clases de HOBLink Secure." } );
		putStringArray ( "\u0198",
			new String [] { "Ha fallado la inicialización SSL",
							"Imposible cargar la base de datos del certificado." } );
		putStringArray ( "\u0199",
			new String [] { "Ha fallado la inicialización SSL",
							"Imposible cargar el archivo de configuración." } );
		putStringArray ( "\u0200",
			new String [] { "Ha fallado la inicialización SSL",
							"Imposible inicializar el módulo SSL." } );
		// A single-line message still goes through putStringArray with a one-element array. The
		// entry is therefore registered by the array method, like the other failure messages
		// around it.
		putStringArray ( "\u0202",
			new String [] { "¡Ha ocurrido un error de protocolo!" } );
		putStringArray ( "\u0203",
			new String [] { "¡Ha ocurrido un error de encriptación!",
							"El programa finalizó." } );
		putStringArray ( "\u0204",
			new String [] { "Ha fallado la conexión con el Servidor.",
							"No pudo establecerse una conexión con",
							"la pasarela del Balanceo de Cargas" } );
		// One-element array, registered like its neighbours so that all failure texts in this
		// range are arrays.
		putStringArray ( "\u0210",
			new String [] { "El Server se ha desconectado la sesión." } );
		putStringArray ( "\u0211",
			new String [] { "¡Ha ocurrido un error inesperado!",
							"Para terminar, haga click en 'Finalizar'." } );
		putStringArray ( "\u0213",
			new String [] { "Falló la descompresión de datos." } );
		// The two search failures are one-element arrays. Their progress counterparts near the top
		// of the method are plain strings registered with putString.
		putStringArray ( "\u0328", 
			new String [] { "No se puede encontrar un servidor disponible." } );
		putStringArray ( "\u0329",
			new String [] { "No es posible ubicar ninguna aplicación." } );
		// The value ends with a colon and a space, which are part of the stored text.
		putString ( "\u0327", "El WSP ha reportado el siguiente número de error: " );
		
		// A single lower-case word, registered as a plain string between two groups of array
		// entries.
		putString ( "\u0215", "rastreo" );
		putString ( "\u0216", "Conexión SSL" );
		// Two-element array. The first element ends with a comma that continues into the second,
		// so the elements must stay in this order.
		putStringArray ( "\u0217", 
			new String [] { "Han sido solicitados los servicios SSL,",
							"pero HOBLink Secure no está instalado." } );
		// These yes/no texts are repeated later under two other keys in the reverse order, No
		// first. Each pair is separate and must be edited on its own.
		putString ( "\u0218", "Si" );
		putString ( "\u0219", "No" );
		
		// Colour-depth labels state the colour count for each bit depth using a period as the
		// thousands separator. For example, 15 bits give 2^15 = 32768, written "32.768", 16 bits
		// give 65536, and 24 bits give 16777216, written "16.777.216". The 8-bit label shows 256,
		// which is 2^8. The 32-bit entry names transparency instead of a count.
		putString ( "\u0257", "Colores:" );
		putString ( "\u03b1", "Automático" );
		putString ( "\u03b2", "8 bit (256)" );
		putString ( "\u03b3", "15 bit (32.768)" );
		putString ( "\u03b4", "16 bit (65.536)" );
		putString ( "\u03b5", "24 bit (16.777.216)" );
		putString ( "\u03b6", "32 bit (con transparencia)" );
		
		// Audio settings headings followed by six quality levels, ordered from automatic through
		// minimum up to maximum.
		putString ( "\u0261", "Recursos locales" );
		putString ( "\u0262", "Configuraciones de Audio" );
		putString ( "\u0265", "Auto" );
		putString ( "\u0266", "Mínimo" );
		putString ( "\u0267", "Bajo" );
		putString ( "\u0268", "Medio" );
		putString ( "\u0269", "Alto" );
		putString ( "\u0270", "Máximo" );
		
		// Unlike every other key, this one is a readable name rather than a Unicode escape. Its
		// value is a relative path ending in a slash, not display text, so it should not be
		// translated like the other entries.
		putString ( "HELPBASE",   	"help/en/jwt/");
		
		putString ( "\u0280", "Barra de conexión" );
		putString ( "\u0277", "Acerca de" );
		// The four leading spaces and the dash are part of the value. The %1; marker is stored
		// literally, since this method performs no substitution, so a translator must keep it with
		// its number and semicolon.
		putString ( "\u0278", "    - Deshabilitar (habilitar con %1;)" );
		putString ( "\u0279", "    - Opciones..." );
		putString ( "\u0281", "Opciones de Barra de conexión" );
		// Labels for the connection bar options: a delay heading, separate open and close delays,
		// a no-delay choice, and a delay value whose unit is stated in the label as milliseconds.
		putString ( "\u0282", "Retardo" );
		putString ( "\u0283", "Para abrir :" );
		putString ( "\u0284", "Para cerrar:" );
		putString ( "\u0285", "Sin retardo" );
		putString ( "\u0286", "Retardo (en ms)" );
		putString ( "\u0287", "Efecto de la barra de desplazamiento" );
		// The trailing space belongs to the stored "off" text. Its "on" counterpart is registered
		// under a separate key with no such space.
		putString ( "\u0288", "Apagado " );
		putString ( "\u0333", "Encendido" );
		putString ( "\u0289", "Disparador de Pantalla" );
		putString ( "\u0290", "Borde superior de la pantalla" );
		putString ( "\u0291", "Área de Posición" );
		
		// Key panel window and settings labels. The keyboard settings group reuses No/Si wording
		// under its own keys, independent of the earlier yes/no pair.
		putString ( "\u0352", "HOBLink JWT - Panel de teclas" );
		putString ( "\u0354", "Combinaciones de Teclas" );
		putString ( "\u0355", "Configuraciones" );
		putString ( "\u0356", "Cerrar ventana" );
		putString ( "\u039f", "Guardar configuraciones al salir de la sesión" );
		putString ( "\u0357", "Configuraciones del teclado" );
		putString ( "\u0358", "No" );
		putString ( "\u0359", "Si" );
		putString ( "\u035a", "Sólo en pantalla completa" );
		putString ( "\u035b", "Habilitar teclado nativo de Windows" );
		// This key and the next carry the same sentence. The second splits it with a carriage
		// return, so two layouts can pick the form that fits.
		putString ( "\u035c", "Desviar las combinaciones de teclas de Windows:" );
		putString ( "\u035d", "Desviar las combinaciones\rde teclas de Windows:" );
		putString ( "\u0292", "Predeterminado" );
		putString ( "\u0293", "Eliminar" );
		putString ( "\u0294", "Asignar" );
		putString ( "\u035e", "Ejecutar" );
		putString ( "\u036a", "Predeterminado" );
		putString ( "\u0369", "Combinaciones de teclas disponibles" );
		putString ( "\u0295", "Combinación de teclas actual" );
		putString ( "\u0296", "Nueva combinación de teclas" );
		putString ( "\u0297", "Comando" );
		putString ( "\u0298", "Descripción" );
		putString ( "\u0299", "Enviar teclas" );
		// The texts from here describe what each key command does. The short names registered
		// further down, such as "Alt+Tab", are separate entries with no link between a description
		// and a name in this method.
		putString ( "\u029a", "Lanza el menú inicio de Windows" );
		putString ( "\u0300", "Inicia el diálogo de seguridad de windows" );
		putString ( "\u0301", "Alterna programas de izquierda a derecha" );
		putString ( "\u0302", "Alterna programas de derecha a izquierda" );
		putString ( "\u0303", "Alterna programas en el orden que fueron iniciados" );
		putString ( "\u0304", "Mostrar el menú emergente de la ventana seleccionada" );
		putString ( "\u0305", "Tomar instantánea de la sesión" );
		putString ( "\u0306", "Tomar instantánea de la ventana activa" );
		putString ( "\u0307", "Finaliza el programa actual" );
		putString ( "\u0308", "Cambiar entre pantalla completa y modo de ventana" );
		putString ( "\u0309", "Lanza el panel de teclas" );
		putString ( "\u0310", "Mostrar el diálogo: \"Acerca de...\"" );
		putString ( "\u0311", "Rectivar la barra de ventana" );
		putString ( "\u03a6", "Minimiza la sesión en curso" );
		putString ( "\u0312", "Menú Inicio" );
		putString ( "\u0313", "Diálogo de Seguridad de Windows" );
		// Key-combination names keep their modifier spelling. Only the words that have a Spanish
		// form, such as the space key and the print-screen key, are translated.
		putString ( "\u0314", "Alt+Tab" );
		putString ( "\u0315", "Shift+Alt+Tab" );
		putString ( "\u0316", "Alt+Esc" );
		putString ( "\u0317", "Alt+Espacio" );
		putString ( "\u0318", "ImprPant" );
		putString ( "\u0319", "Alt+ImprimirPantalla" );
		putString ( "\u0320", "Alt+F4" );
		putString ( "\u0321", "Alt+Enter" );
		putString ( "\u0322", "Panel de Teclas" );
		putString ( "\u0323", "Diálogo Acerca" );
		putString ( "\u0324", "Barra de conexión" );
		putString ( "\u03a7", "Minimizar" );
		putString ( "\u035f", "Seleccionar / Mostrar el modo del teclado" );
		putString ( "\u0360", "Bloq Mayús" );
		putString ( "\u0361", "BloqNum" );
		putString ( "\u0362", "BlockDespl" );
		
		// Labels for the system information shown in the about dialog. Each label except the two
		// section headings ends in a colon because it precedes a value.
		putString ( "\u0363", "Maquina Virtual de Java utilizada" );
		putString ( "\u0364", "Fabricante:" );
		putString ( "\u0365", "Versión:" );
		putString ( "\u0366", "Sistema Operativo" );
		putString ( "\u0367", "Directorio de trabajo:" );
		putString ( "\u0368", "Directorio de instalación:" );
		putString ( "\u03a8", "SSL-Versión:" );
		putString ( "\u03ac", "Nombre:" );
		putString ( "\u03ad", "Arquitectura del procesador:" );
		putString ( "\u03a9", "Memoria utilizada:" );
		putString ( "\u03aa", "Memoria máxima disponible:" );
		putString ( "\u03ab", "Procesadores disponibles:" );
		putString ( "\u03ae", "Número de serie:" );
		
		// Title, version label and a link-style label for the about dialog.
		putString ( "\u03a2", "Acerca de HOBLink JWT..." );
		putString ( "\u03a3", "Versión" );
		putString ( "\u03a4", "Más información" );
	
		// Column headers, menu items and refresh rates for the application manager window. The
		// process identifier label appears twice, under two keys, once as a column header and once
		// in the column selection list.
		putString ( "\u038d", "Aplicación" );
		putString ( "\u0375", "Nombre de Servidor" );
		putString ( "\u0376", "ID de la sesión" );
		putString ( "\u0377", "Ruta de la aplicación" );
		putString ( "\u0378", "Título" );
		putString ( "\u0379", "Identificador de Proceso (PID)" );
		putString ( "\u037a", "Tiempo de inicio" );
		putString ( "\u037b", "HOB Adminitrador de Aplicaciones True Windows" );
		putString ( "\u037c", "Finalizar Aplicación" );
		putString ( "\u037d", "Nueva Aplicación" );
		putString ( "\u037e", "Archivo" );
		putString ( "\u037f", "Salir" );
		putString ( "\u0380", "Ver" );
		putString ( "\u0381", "Seleccionar columnas" );
		putString ( "\u0382", "Tasa de Actualización" );
		putString ( "\u0383", "Alta" );
		putString ( "\u0384", "Normal" );
		putString ( "\u0385", "Baja" );
		putString ( "\u0386", "En pausa" );
		putString ( "\u0388", "Mostrar columnas:" );
		putString ( "\u0389", "Identificador de Proceso (PID)" );
		putString ( "\u038a", "Título de la ventana" );
		putString ( "\u038b", "Hora de Inicio de la Aplicación" );
		putString ( "\u038c", "Iniciar aplication" );
		putString ( "\u039d", "Directorio de trabajo:" );
		putString ( "\u039e", "Nombre de la computadora" );
		putString ( "\u038e", "Todas las disponibles" );
		
		// Disconnect reasons, each stored as an array. Longer reasons are split at a word boundary
		// across two elements, with the first element sometimes ending in a space that belongs to
		// the stored text.
		putStringArray ( "\u0335",
			new String [] { "No hay  más información disponible." } );
		putStringArray ( "\u0336",
			new String [] { "Una aplicación ha iniciado la desconexión." } );
		putStringArray ( "\u0337",
			new String [] { "Su sesión fué finalizada en la computadora remota.",
							"El administrador pudo haber finalizado su conexión." } );
		putStringArray ( "\u0338",
			new String [] { "El cliente ha permanceido inactivo por un periodo de tiempo ",
							"superior al tiempo de espera." } );
		putStringArray ( "\u0339",
			new String [] { "El cliente ha exedido el periodo",
							"designado para la conexión." } );
		putStringArray ( "\u033a",
			new String [] { "La conexión fué reemplazada por otra conexión." } );
		putStringArray ( "\u033b",
			new String [] { "No hay memoria disponible." } );
		putStringArray ( "\u033c",
			new String [] { "El servidor ha denegado la conexión." } );
		putStringArray ( "\u03b0",
			new String [] { "La cuenta de usuario no está autorizado para firmarse remotamente" } );
		// The licensing failures that follow are all arrays, one or two elements each, kept in the
		// order they are displayed.
		putStringArray ( "\u033d",
			new String [] { "Error interno de licenciamiento." } );
		putStringArray ( "\u033e",
			new String [] { "No hay un servidor de licencias disponible." } );
		putStringArray ( "\u033f",
			new String [] { "No hay una licencia válida disponible." } );
		putStringArray ( "\u0340",
			new String [] { "La computadora ha recibido un",
							"mensaje de licenciamiento inválido." } );
		putStringArray ( "\u0341",
			new String [] { "El ID de hardware no corresponde con ",
							"el ID de hardware en la licencia" } );
		putStringArray ( "\u0342",
			new String [] { "Error de licencia del cliente." } );
		putStringArray ( "\u0343",
			new String [] { "Han ocurrido problemas de red en el protocolo de licenciamiento" } );
		putStringArray ( "\u0344",
			new String [] { "El cliente ha finalizado el protocolo de licenciamiento." } );
		putStringArray ( "\u0345",
			new String [] { "Un error de encriptación ha ocurrido en",
							"el protocolo de licenciamiento." } );
		putStringArray ( "\u0346",
			new String [] { "La licencia de acceso del cliente de la computadora remota",
							"no puede ser actualizada." } );
		putStringArray ( "\u0347",
			new String [] { "La computadora remota no esta licenciada",
							"para aceptar conexiónes remotas." } );
		putStringArray ( "\u0348",
			new String [] { "Error de protocolo Interno. Para información adicional, ",
							"verifique el visor de sucesos en el servidor." } );
		// A plain-string label registered between the licensing arrays and the next array message.
		putString ( "\u034c", "Iniciar sesion en Servidor RD" );
		
		// Three-element array whose last element is the question the user answers. The order must
		// stay as shown.
		putStringArray ( "\u036b",
			new String [] { "El archivo que desea abrir está situado en una unidad",
							"o carpeta que no ha sido mapeada.",
							"¿Desea mapear esta carpeta o unidad ahora?" } );
		// Plain-string progress and status texts for proxy, authentication and connection stages.
		// Several of them carry numbered markers that this method stores unchanged.
		putString ( "\u03a0", "Fallo al iniciar el teclado." );
		putString ( "\u0400", "Anterior" );
		putString ( "\u0401", "Siguiente" );
		putString ( "\u0402", "Reintentar" );
		putString ( "\u0403", "Conectar" );
		putString ( "\u0404", "Cancelar" );
		putString ( "\u0405", "Maximizar la sesión" );
		putString ( "\u0410", "Iniciando la autenticación SOCKS" );
		putString ( "\u0411", "Fallo en la autenticación SOCKS" );
		putString ( "\u0412", "Autenticación SOCKS abortada" );
		putString ( "\u0413", "Autenticación SOCKS exitosa" );
		putString ( "\u0414", "Esperando respuesta" );
		// %1; is stored literally. The same marker form appears in the HTTP counterpart a few
		// lines below.
		putString ( "\u0415", "Se ha establecido la conexión SOCKS hacia el servidor %1;" );
		putString ( "\u0420", "Inciando la autenticación HTTP" );
		putString ( "\u0421", "Autenticación HTTP fallida" );
		putString ( "\u0422", "Autenticación HTTP abortada" );
		putString ( "\u0423", "Autenticación HTTP exitosa" );
		putString ( "\u0424", "Esperando respuesta" );
		putString ( "\u0425", "Se ha establecido la conexión HTTP al servidor %1;" );
		putString ( "\u0426", "Escriba las credenciales para el proxy HTTP" );
		// The attempt number is not part of the stored text; only the %1; marker is.
		putString ( "\u0430", "Intento número %1;" );
		putString ( "\u0431", "Error" );
		putString ( "\u0432", "Error SSL" );
		putString ( "\u0433", "Error de protocolo SOCKS" );
		putString ( "\u0434", "Error de protocolo HTTP proxy" );
		putString ( "\u0435", "Desactivar" );
		putString ( "\u0440", "Iniciando la autenticación WebSecureProxy" );
		putString ( "\u0441", "Autenticación de WebSecureProxy fallida" );
		putString ( "\u0442", "Autenticación de WebSecureProxy abortada" );
		putString ( "\u0443", "Autenticación de WebSecureProxy exitosa" );
		putString ( "\u0444", "Resolviendo la dirección IP del proxy '%1;' ..." );
		// This text has two markers, %1; and %2;, stored in that order. A translation that
		// reorders words must keep both numbers intact.
		putString ( "\u0445", "Proxy '%1;' no alcanzable (%2;)!" );
		putString ( "\u0446", "Conectando al proxy '%1;' ..." );
		putString ( "\u0447", "Conexión exitosa con el proxy" );
		putString ( "\u0448", "Resolviendo al servidor '%1;' ..." );
		putString ( "\u0449", "El servidor  '%1;' no es accesible (%2;)!" );
		putString ( "\u044a", "La conexión con el servidor '%1;' se ha establecido ..." );
		putString ( "\u044b", "Conexión exitosa" );
		putString ( "\u044c", "Negociando la capa de seguridad..." );
		// Single marker within the sentence. Its position may move in a translation, but its
		// number and semicolon must remain.
		putString ( "\u044d", "Usando %1; la capa de segruidad!" );
		putString ( "\u044e", "Estableciendo la sesión RDP..." );
		putString ( "\u0450", "El modulo SSL se esta iniciando..." );
		putString ( "\u044f", "Se ha establecido la conexión SSL..." );
		putString ( "\u0451", "Conexión SSL exitosa!" );
		putString ( "\u0452", "Autenticación CredSSP..." );
		putString ( "\u0453", "Autenticación CredSSP exitosa!" );
		// Wake on LAN progress and failure texts, each with at most one marker.
		putString ( "\u0454", "Enviando petición Wake on LAN hacia '%1;'" );
		putString ( "\u0455", "Incapaz de alcanzar el relay '%1;'" );
		putString ( "\u0456", "¡Fallo al enviar la petición de Wake on LAN!" );
		putString ( "\u0457", "Conectándose con WebSecureProxy" );
		putString ( "\u0458", "Conexión fallida" );
		putString ( "\u0459", "Intento de conexión abortado" );
		putString ( "\u045a", "Conexión establecida con éxito" );
		putString ( "\u045b", "Introduzca la contraseña del certificado" );
		// Labels for the connection dialog's history, server list and proxy choices.
		putString ( "\u0460", "Última Conexión:" );
		putString ( "\u0461", "Servidores disponibles" );
		putString ( "\u0462", "SOCKS Proxy" );
		putString ( "\u0463", "Proxy HTTP" );
		putString ( "\u0464", "HOB RD VPN" );
		putString ( "\u0465", "HOB RD VPN - Mensaje" );
		
		// From here each text is first bound to a local variable and then passed to putString or
		// putStringArray. Each variable is used only in the single call that follows, so the
		// effect is the same as passing the literal directly.
		String hobWebSecureProxy = "HOB WebSecureProxy";
		putString ( "\u0466", hobWebSecureProxy );
		String wakeOnLan = "Wake on LAN";
		putString ( "\u0467", wakeOnLan );
		String automatico = "Automático";
		putString ( "\u0470", automatico );
		String pantallaPrincipal = "Pantalla Principal";
		putString ( "\u0471", pantallaPrincipal );
		String pantallaSecundaria = "Pantalla Secundaria";
		putString ( "\u0472", pantallaSecundaria );
		String ambasPantallas = "Ambas Pantallas";
		putString ( "\u0473", ambasPantallas );
		// The value keeps its internal spacing exactly as written, since it is stored without
		// trimming.
		String siWindowsSolamente = "Si  (Windows solamente)";
		putString ( "\u0474", siWindowsSolamente );
		String solamenteTexto = "Texto solamente";
		putString ( "\u0475", solamenteTexto );
		String no = "No";
		putString ( "\u0476", no );
		// Labels for the playback and recording settings. The names follow the source wording
		// while the values are Spanish.
		String playSound = "Reproducir:";
		putString ( "\u0477", playSound );
		String playQuality = "Calidad de reproducción:";
		putString ( "\u0478", playQuality );
		String recordButtonLabel = "Grabación:";
		putString ( "\u0479", recordButtonLabel );
		String recordQuality = "Calidad de grabación:";
		putString ( "\u047a", recordQuality );
		String rdpAudio = "Audio RDP";
		putString ( "\u047b", rdpAudio );
		String hobAudio = "Audio HOB";
		putString ( "\u047c", hobAudio );
		// Drive mapping heading, its label, and four mapping choices registered under consecutive
		// keys.
		String mappingTitle = "Mapeo de disco local";
		putString ( "\u047d", mappingTitle );
		String unidadesMapeadas = "Unidades mapeadas:";
		putString ( "\u047e", unidadesMapeadas );
		String deshabilitados = "Deshabilitados";
		putString ( "\u047f", deshabilitados );
		String todasEstandard = "Todas (Estándard)";
		putString ( "\u0480", todasEstandard );
		String todasHOB = "Todas (HOB)";
		putString ( "\u0481", todasHOB );
		String solamenteUnidadesConfiguradas = "Solo las unidades configuradas";
		putString ( "\u0482", solamenteUnidadesConfiguradas );
		String conexionLabel = "Conexión";
		putString ( "\u0483", conexionLabel );
		String usarEstaPantallaButtonLabel = "Usar esta Pantalla:";
		putString ( "\u0484", usarEstaPantallaButtonLabel );
		// The trailing space is part of the stored label.
		String mostrarNavegadorLabel = "Mostrar barra de ";
		putString ( "\u0485", mostrarNavegadorLabel );
		String colores = "Colores";
		putString ( "\u0486", colores );
		String dispositivosInternosLabel = "Dispositivos internos";
		putString ( "\u0487", dispositivosInternosLabel );
		String escannerLabel = "Escáner";
		putString ( "\u0488", escannerLabel );
		String usarTwain = "Usar redirección TWAIN";
		putString ( "\u0489", usarTwain );
		String smartCard = "Tarjeta Inteligente (smartcard)";
		putString ( "\u048a", smartCard );
		String usarSmartCard = "Usar Tarjeta Inteligente (smartcard)";
		putString ( "\u048b", usarSmartCard );
		// The brackets after the variable name are Java's alternative array syntax and declare the
		// same String[] type as the other arrays. The two elements, a statement and a question,
		// are stored in that order.
		String unidadDetectada[] = { "Se ha detectado una nueva unidad que no ha sido mapeada.",
					                 "¿Desea mapear esta unidad?" };
		putStringArray ( "\u036f", unidadDetectada );
		String siguiente = "Siguiente";
		putString ( "\u048d", siguiente );
		// Heading and labels for the feature and status table. The four status words registered
		// next describe each feature's state.
		String caracteristicasLabel = "Características";
		putString ( "\u0500", caracteristicasLabel );
		String extensionesEspecificasDelSistema = "Extensiones específicas del sistema";
		putString ( "\u0501", extensionesEspecificasDelSistema );
		String interfazGraficaNativaLabel = "Interface gráfica nativa RDP";
		putString ( "\u0502", interfazGraficaNativaLabel );
		String trueWer = "True Windows";
		putString ( "\u0503", trueWer );
		String notificacionDelEvento = "Notificación del evento del sistema";
		putString ( "\u0504", notificacionDelEvento );
		String tecladoNativo = "Teclado nativo de Windows";
		putString ( "\u0505", tecladoNativo );
		String sistemaDeAudio = "Sistema de Audio";
		putString ( "\u0506", sistemaDeAudio );
		String nivelDeRDPEncriptacion = "Nivel de Encriptacion de RDP ";
		putString ( "\u0507", nivelDeRDPEncriptacion );
		String notActivated = "no activado";
		putString ( "\u0510", notActivated );
		String notSupported = "no soportado";
		putString ( "\u0511", notSupported );
		String partiallySupported = "parcialmente soportado";
		putString ( "\u0512", partiallySupported );
		String supported = "soportado";
		putString ( "\u0513", supported );
		String negociacionRDP = "Negociación RDP fallida";
		putString ( "\u0520", negociacionRDP );
		// Adjacent literals joined with + form one compile-time constant. The words are separated
		// only by the spaces inside the pieces: "sin " plus "embargo" yields "sin embargo", and
		// dropping the trailing space would produce "sinembargo".
		String SSLRequerido = "SSL es necesario por el servidor sin "+
				              "embargo HOBLink Secure no está activado.";
		putString ( "\u0521", SSLRequerido );
		// Four literals concatenated into one sentence. Each piece except the last ends in a space
		// so the words stay apart.
		String protocolosDeSeguridadExternosNoSoportados = "Los protocolos " +
				                                           "de Seguridad " +
				                                           "externos no están " +
				                                           "soportados.";
		putString ( "\u0522", protocolosDeSeguridadExternosNoSoportados );
		String certificadoDelServidorInvalido = "El servidor no cuenta con un " +
				                                "certificado de autenticación " +
				                                "de servidor válido.";
		putString ( "\u0523", certificadoDelServidorInvalido );
		String protocoloDeSeguridadInsistente = "Uso inconsistente del " +
				                                "protocolo de seguridad " +
				                                "seleccionado.";
		putString ( "\u0524", protocoloDeSeguridadInsistente );
		String autenticacionCredSSP = "La seguridad mejorada RDP CredSSP " +
				                      "se requiere pero todavía no está " +
				                      "soportada por HOBLink JWT.";
		putString ( "\u0525", autenticacionCredSSP );
		// The value ends in a colon and space, which are stored as part of the text.
		String codigoDeError = "Error de código: ";
		putString ( "\u0526", codigoDeError );
		String credencialesDeCuentaDeWindows = "Credenciales de la cuenta " +
                                               "de Windows";
		putString ( "\u0527", credencialesDeCuentaDeWindows );
		// The \" escapes put literal double quotes around the %1; marker in the stored text.
		String escribirCredenciales = "Escriba sus credenciales para " +
                                      "conectarse a \"%1;\".";
		putString ( "\u0528", escribirCredenciales );
		String credencialesInvalidas = "Las credenciales que proporcionó no " +
				                       "funcionan. Por favor, " +
				                       "introduzca nuevas credenciales.";
		putString ( "\u0529", credencialesInvalidas );
		String credencialesNoDisponibles = "Las credenciales por defecto " +
				                           "para conectarse a \"%1;\" no están "+
				                           "disponibles. Por favor, " +
				                           "introduzca nuevas credenciales.";
		putString ( "\u0530", credencialesNoDisponibles );
		String delegacionNoPermitida = "No está permitida la delegación de " +
				                       "credenciales por defecto para " +
				                       "conectarse a \"%1;\". " +
				                       "Por favor, introduzca nuevas " +
				                       "credenciales.";
		putString ( "\u0531", delegacionNoPermitida );
		// The marker sits inside parentheses in the middle of the sentence. The concatenation
		// keeps it exactly as %1;.
		String inicioDeSesionFalli = "El inicio de sesión ha fallado (código "+
				                     "de error %1;). Por favor, introduzca "+
				                     "las credenciales nuevas.";
		putString ( "\u0532", inicioDeSesionFalli );
		String aplicacionPublicadaInexistente = "La aplicación publicada "+
				                                " \"%1;\" no se pudo "+
				                                "encontrar.";
		putString ( "\u0533", aplicacionPublicadaInexistente );
		String configuracionDeWinNoEncontrada = "No se pudo encontrar la "+
				                                "configuración de True "+
				                                "Windows \"%1;\".";
		putString ( "\u0534", configuracionDeWinNoEncontrada );
		// Uses "\n" newline characters rather than the "\r" seen in the earlier labels. It carries
		// three markers: two in quotes naming buttons and a third standing in the sentence about
		// seconds.
		String servicioWin3esNoResponde = "El servicio HOB RD ES service en "+
            "el Terminal Server no responde.\nTrue Windows no está disponible.\n"+
            "Presione '%1;' para desconectarse del servidor.\n"+
            "Presione '%2;' para esperar más de %3; segundos.";
		putString ( "\u0535", servicioWin3esNoResponde );
		String errorInesperado = "Ha ocurrido un error inesperado.";
		putString ( "\u0536", errorInesperado );
		// The "\r" splits the sentence before the instruction to select an entry. The application
		// variant below uses the same split.
		String seleccioneUnServidor = "La búsqueda ha finalizado. Seleccione\run servidor de la lista.";
		putString ( "\u0540", seleccioneUnServidor );
		String seleccioneUnaAplicacion = "La búsqueda ha finalizado. Seleccione\runa aplicación de la lista.";
		putString ( "\u0541", seleccioneUnaAplicacion );
		// Window control labels. The first two are kept in their source wording, while the last
		// three are Spanish.
		String minimizeTruePureJavaTitle = "Minimize HOBLink JWT True Windows Pure Java";
		putString ( "\u0550", minimizeTruePureJavaTitle );
		String cerrarTruePureJava = "Cerrar HOBLink JWT True Windows Pure Java";
		putString ( "\u0551", cerrarTruePureJava );
		String restableser = "Restablecer";
		putString ( "\u0552", restableser );
		String minimizar = "Minimizar";
		putString ( "\u0553", minimizar );
		String cerrar = "Cerrar";
		putString ( "\u0554", cerrar );
		String entradaInvalida = "Entrada Inválida";
		putString ( "\u0560", entradaInvalida );
		// Three markers: %1; is inside escaped double quotes and %2; and %3; frame the range, so
		// the sentence reads field, lower bound, upper bound. A translation must keep the numbers
		// matched to that meaning.
		String campoFueraDelRango = "El campo de texto \"%1;\" debe tener "+
				                    "un valor entre %2; y %3;!";
		putString ( "\u0561", campoFueraDelRango );
		// Opens with an inverted exclamation mark and wraps %1; in single quotes, unlike the
		// double quotes in the range message above.
		String campoNoDebeEstarVacio = "¡El campo de texto '%1;' no debe "+
				                       "estar vacío!";
		putString ( "\u0562", campoNoDebeEstarVacio );
		String apagarHOBLinkJwt = "Apagar HOBLink JWT";
		putString ( "\u0563", apagarHOBLinkJwt );
		String porFavorEspere = "Un momento por favor, mientras se cierran " +
				                "las sesiones ...";
		putString ( "\u0564", porFavorEspere );
		String salirDeJwt = "Salir JWT";
		putString ( "\u0565", salirDeJwt );
		String advertenciaDeSeguridad = "Advertencia de seguridad";
		putString ( "\u0570", advertenciaDeSeguridad );
		// Each "\n\n" inserts two newline characters, giving blank lines around the cause. The
		// cause itself is the %1; marker between the second pair.
		String equipoRemotoNoConfiable = "¡El equipo remoto no es de confianza!\n\n"+
				                         "La verificación del certificado fallo " +
				                         "debido a la siguiente causa:\n%1;\n\n" +
				                         "¿Desea aceptar el certificado y continuar?";				  
		putString ( "\u0571", equipoRemotoNoConfiable );
		// Certificate verification causes, one short exclamation per key. The expired and
		// not-yet-valid cases for peer, root and intermediate certificates each get their own key.
		String certificadoRaizDesconocido = "¡Certificado raíz desconocido!";
		putString ( "\u0572", certificadoRaizDesconocido );
		String elCertificadoFueRevocado = "¡El certificado ha sido revocado!";
		putString ( "\u0573", elCertificadoFueRevocado );
		String certificadoParaNoValido = "¡El certificado Par ha expirado o es "+
				                         "inválido!";
		putString ( "\u0574", certificadoParaNoValido );
		String certificadoParInvalido = "¡El certificado par no es válido "+
				                        "todavía!";
		putString ( "\u0575", certificadoParInvalido );
		String certificadoRaizNovalido = "¡El certificado raíz ha expirado o "+
				                         "es inválido!";
		putString ( "\u0576", certificadoRaizNovalido );
		String certificadoRaizInvalido = "¡El certificado raíz no es válido "+
				                         "todavía!";
		putString ( "\u0577", certificadoRaizInvalido );
		String cadenaDeCertificadosIntermediosNoValida = "¡La cadena de "+
				                                         "certificados "+
				                                         "intermedios ha "+
				                                         "expirado o es "+
				                                         "inválida!";
		putString ( "\u0578", cadenaDeCertificadosIntermediosNoValida );
		String cadenaDeCertificadosIntermediosInvalida = "¡La cadena de "+
				                                         "certificados "+
				                                         "intermedios o es "+
		                                                 "válida todavía!";
		putString ( "\u0579", cadenaDeCertificadosIntermediosInvalida );
		// The marker stands where the unspecified error value belongs, just before the closing
		// exclamation.
		String errorNoEspecificado = "Error no especificado %1;!";
		putString ( "\u057a", errorNoEspecificado );
		// Labels for the certificate detail view. Each ends in a colon except the heading and the
		// validity range text.
		String detallesDeCertificado = "Detalles del certificado";
		putString ( "\u057b", detallesDeCertificado );
		String emisor = "Emisor:";
		putString ( "\u057c", emisor );
		String asunto = "Asunto:";
		putString ( "\u057d", asunto );
		String validez = "Validez:";
		putString ( "\u057e", validez );
		// Validity range with two markers, start first and end second. The trailing space after
		// the semicolon on this line is outside the literal and is not stored.
		String validezString = "De %1; a %2;"; 
		putString ( "\u057f", validezString );
		String numeroDeSerieLabel = "Número de serie:";
		putString ( "\u0580", numeroDeSerieLabel );
		String huellaDigital = "Huella digital:";
		putString ( "\u0581", huellaDigital );
		// Accept options and the reject label for the certificate prompt.
		String ACertificadoPermanente = "Aceptar el certificado permanentemente";
		putString ( "\u0582", ACertificadoPermanente );
		String aceptar = "Aceptar";
		putString ( "\u0583", aceptar );
		String rechazar = "Rechazar";
		putString ( "\u0585", rechazar );
		// The text quotes the certificate common name inside "CN=%2;". The literal "CN=" is part
		// of the value, and only %2; stands for the name.
		String direccionDeDestinoNoCoincide = "La direccion de Destino (%1;) "+
				                              "no coincide con el nombre "+
				                              "comun del Certificado (CN=%2;)!";
		putString ( "\u0586", direccionDeDestinoNoCoincide );
           
		// The remaining entries label the dynamic connection dialog: address and port fields, a
		// password field, and two connection options.
		String wspDinamico = "WSP Conexion Dinamica";
		putString ( "\u0590", wspDinamico );       
		String nombreDireccionIp = "Nombre o Direccion IP:";
		putString ( "\u0591", nombreDireccionIp ); 
		String puerto = "Puerto:";
		putString ( "\u0592", puerto );                        
		String passwordVNC = "Contraseña VNC :";
		putString ( "\u0593", passwordVNC );
		String usarVncSSL = "Usar VNC con SSL";
		putString ( "\u0594", usarVncSSL );
		String habilitarCompartirVnc  = "Habilitar compartir conexion VNC";
		putString ( "\u0595", habilitarCompartirVnc );
		// Prompt for the connection file, registered as a plain string.
		String entrarArchivoDeConexion = "Por favor entre al archivo de conexion.";
		putString ( "\u0596", entrarArchivoDeConexion );   
		// The "\n" breaks the text after the %1; error detail so that the retry request stands on
		// its own line in the stored value.
		String errorReintente = "Error: %1;.\nPor favor intente nuevamente.";
		putString ( "\u0597", errorReintente ); 
	}
	
}
