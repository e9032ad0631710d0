package hob.rdpsound;

import app.fileio.LocalizedResources;

/**
 * Holds no fields or state of its own; every entry is added inside loadResources, so the text
 * lives in the code rather than in a properties file.
 */
public class JHLTCres01_fr extends LocalizedResources
{  
    /**
     * Being final, this method cannot be overridden by a subclass, so the French entries can only
     * be changed here. Each put pairs a key with a String or a String array, and the body runs the
     * calls top to bottom in one pass.
     */
    protected final void loadResources()
    {


    put("Ă","Essai d´établir une connexion. Veuillez patienter.");
    put("ă","HOBLink JWT - Configuration");
    put("Ć","Nom ou adresse du serveur:");
    put("ć","Port:");
    put("Đ","Serveur disponibles:");
    put("ɶ","Aide");
    put("Ę","Infos de connexion");
    put("ę","Affichage");
    put("ġ","Tampon");
    put("Ģ","Activer tampon");
    put("ģ","Terminer");
    put("Ĥ","Logon automatique");
    put("ĥ","Nom d´utilisateur:");
    put("Ħ","Mot de passe:");
    put("ħ","Domaine:");
    put("Ĩ","Clavier");
    put("ĩ","Disposition de clavier:");
    put("\u0214","Appliquer utilisateur actuel");
    // The array alternates a French display label at each even index with a fixed identifier at
    // the following odd index: index 0 is "Défaut système" and index 1 is "default". A new layout
    // must add both elements, label then identifier, or every later pair shifts by one. The
    // identifiers are not display text, so they stay untranslated. The trailing comma before the
    // closing brace is legal in a Java array initializer and adds no element.
    put("ĵ", new String[] {"Défaut système",       "default",
                           "Allemand",             "german",
                           "Allemand (Suisse)",    "swissgerman",
                           "Américain",            "us",
                           "Anglais",              "uk",
                           "Anglais (International)",    "australian",
                           "Arabe (Égyptien)",     "arabicegypt",
                           "Bulgare",              "bulgarian",
                           "Canadien (Multilingue)","canadian",
                           "Chinois",              "chinese",
                           "Coréen",               "korean",
                           "Croate",               "croatian",
                           "Danois",               "danish",
                           "Espagnol",             "spanish",
                           "Finlandais",           "finnish",
                           "Flamand",              "flemish", 
                           "Français",             "french",
                           "Français (Belgique)",  "belgian",
                           "Français (Canada - traditionnel)", "frenchcanadian",
                           "Français (Canada - standard)", "frenchcanadianstandard",
                           "Français (Numérique)", "frenchnumerical",
                           "Français (Suisse)",    "swissfrench",               
                           "Grec",                 "greek",
                           "Hébreu",               "hebrew",
                           "Hollandais",           "dutch",
                           "Hongrois",             "hungarian",
                           "Islandais",            "icelandic",
                           "Italien",              "italian",
                           "Japonais",             "japanese",
                           "Japonais (IME)",       "japanese_ime",
                           "Norvégien",            "norwegian",
                           "Polonais",             "polish",
                           "Polonais (214)",       "polish214",
                           "Portugais",            "portuguese",
                           "Portugais (Brézil)",   "brazil",
                           "Roumain",              "romanian",
                           "Russe",                "russian",
                           "Slovaque",             "slovak",
                           "Slovène",              "slovenian",
                           "Suédois",              "swedish",
                           "Tchèque",              "czech",
                           "Thaïlandais (Kedmanee)","thai",
                           "Turque (Type F)",      "turkishf",
                           "Turque (Type Q)",      "turkishq",
                           "Ukrainien",            "ukrainian",
                        } );
    
    // These size entries are plain display strings. The dimensions in "640 x 480" and the similar
    // labels below are text only; nothing in this file parses them as numbers.
    put("Ł","Taille standard");
    put("ł","Défini par l´utilisateur");
    put("Ń","Largeur:");
    put("ń","Hauteur:");
    put("Ņ","640 x 480");
    put("ņ","800 x 600");
    put("Ň","1024 x 768");
    put("ň","1280 x 1024");
    put("ő","Applet");
    put("œ","Toujours Maximisé");
    put("Ŕ","Plein écran");
    put("ŕ","Seamless");
    put("ŗ","Mot de passe pour base de certificats:");
    put("Ř","Imprimante");
    put("ř","Auto-charger imprimante(s):");
    put("Ś","Imprimantes configurées seulement");
    put("\u0160","Charger toutes les imprimantes");
    put("\u0161","L´imprimante de défaut seulement");
    put("\u0162","HOB Printer Port Mapping");
    put("ţ","Standard Printer Port Mapping");
    put("Ť","Connexion directe");
    put("\u0171","Défaut");
    // The bare percent sign here is literal label text, unlike the numbered %1; style markers used
    // in later entries.
    put("\u0172","Relation des côtés [%]");
    put("\u0173","Port de la passerelle:");
    put("\u0174","Recherche de serveurs. Veuillez patienter...");
    put("\u0330","Recherche de logiciels. Veuillez patienter...");
    put("ŷ","Réglage de charge");
    // Each array element is a separate line of one message. The quotes around the button names are
    // escaped with backslashes so they become part of the text.
    put("Ÿ", new String[] {
       "Cliquer \"Continuer\" pour interrompre la connexion.",
       "Tous les logiciels actifs resteront ouvert.",
       "Cliquer \"Annuler\" pour continuer la session."
     });
     // A three-line message built the same way, with the quoted menu name escaped inside the
     // second element.
     put("\u0350", new String[] {
       "La déconnexion de session n'est pas autorisée.",
       "Veuillez utiliser le menu \"démarrer\"",
       "pour fermer votre session."
     });
    
    put("\u0179","HOBLink JWT - Terminer session");
    // The leading and trailing spaces belong to the stored value. Trimming them changes the exact
    // text that is returned for this key.
    put("\u0180","   Code d´erreur ");
    put("\u0181","Fin");
    put("\u0182","Re-connecter");
    put("\u0331",  "Cause:");
    put("\u0183","HOBLink JWT - Erreur");
    put("\u0184","HOBLink JWT - Avertissement");
    put("\u0185","HOBLink JWT - Réglage de Charge");
    put("\u0186","Entrer votre identification pour HOB Load Balancing");
    put("\u0187","Infos d´utilisateur pour HOB Load Balancing");
    put("\u0188","Annuler");
    put("\u034e","OK");
    // Most connection and SSL failure entries follow this shape. A short first element such as
    // "Tentative de connexion échouée" is followed by one or more detail lines.
    put("\u0190", new String[]{ "Tentative de connexion échouée",
                           "Impossible de connecter au serveur" });
    put("ɵ", new String[]{ "Connexion échouée car niveau de sécurité FIPS n´est pas supporté.",
                           "Veuillez baisser le niveau de sécurité configuré sur le serveur ou contacter",
                           "votre administrateur." });
    put("\u0196", new String[]{ "Tentative de connexion échouée",
                           "Connexion est impossible pour raison suivante:",
                           ""} );
    put("\u0197", new String[]{ "Initialisation de SSL échouée",
                           "Impossible de charger les classes de HOBLink Secure." } );
    put("\u0198", new String[]{ "Initialisation de SSL échouée",
                           "Impossible de charger base de certificats." } );
    put("\u0199", new String[]{ "Initialisation de SSL échouée",
                           "Impossible de charger fichier de configuration." } );
    put("\u0200", new String[]{ "Initialisation de SSL échouée",
                           "Impossible d´initialiser module SSL." } );
    // Stored as a one-element array rather than a plain String, so its value has the same type as
    // the neighbouring multi-line error entries.
    put("\u0202", new String[]{ "Erreur de protocole!"} );
    put("\u0203",
         new String[]{"Erreur de cryptage!",
                      "Logiciel se termine." });
    put("\u0204", new String[]{ "Tentative de connexion échouée",
                           "Passerelle du réglage de charge n´était",
                           "pas capable d´établir la connexion" });
    // This value ends with a space and the next two begin with one. Those spaces are part of the
    // strings, not formatting of the source.
    put("\u0207", "Fichier de certificats: ");
    put("\u0208", " Ouverture impossible.");
    put("\u0209", " Écriture impossible.");
    put("\u0210", new String[]{ "Le serveur a terminé la session."} );
    put("\u0211", new String[]{ "Une erreur imprévue s´est produit !",
                           "Clicker 'Fin' pour terminer logiciel."} );
    put("\u0213", new String[]{ "Erreur de décompression de données."} );
    put("\u0328", new String[]{ "Aucun serveur convenant a été trouvé."} );
    put("\u0329", new String[]{ "Aucun logiciel convenant a été trouvé."} );
    // WSP is left exactly as written in the value.
    put("\u0327", "Le WSP a renvoyé le code d´erreur suivant:");
    put("\u0215", "Trace en route");
    put("\u0216", "connexion SSL");
    put("\u0217", new String[]{
                "Services SSL ont été commandés,",
                "mais HOBLink Secure n´est",
                "pas disponible."} );
    // Oui and Non appear again later under different keys. Editing one pair does not change the
    // other.
    put("\u0218", "Oui");
    put("\u0219", "Non");
    put("\u0257","Couleurs:");
    put("\u03b1","Automatique");
    // Each colour-depth label shows 2 raised to the bit count, with a dot as the French thousands
    // separator. For example, 2^8 = 256, 2^15 = 32768 shown as 32.768, 2^16 = 65536 shown as
    // 65.536 and 2^24 = 16777216 shown as 16.777.216.
    put("\u03b2","8 bit (256)");
    put("\u03b3","15 bit (32.768)");
    put("\u03b4","16 bit (65.536)");
    put("\u03b5","24 bit (16.777.216)");
    put("\u03b6","32 bit (avec transparence)");
    put("ɡ","Ressources locales");
    put("ɢ","Paramètres audio");
    // The quality labels run from "Auto" through "Minimale" up to "Maximale" under consecutive
    // escape keys.
    put("\u0265",  "Auto");
    put("\u0266", "Minimale");
    put("\u0267", "Basse");
    put("\u0268", "Moyenne");
    put("\u0269","Haute");
    put("\u0270", "Maximale");

    // This entry uses a readable ASCII key, and its value is a relative directory path ending in a
    // slash rather than display text.
    put("HELPBASE","help/en/jwt/");
    put("\u0280","Barre de connexion");
    put("\u0277","A propos");
    // Leading spaces indent the label, and %1; is a marker kept verbatim in the text. Translations
    // must keep each numbered marker intact so the string still carries it.
    put("\u0278","    - Désactiver (réactiver avec %1;)");
    put("\u0279","    - Options...");
    put("\u0281","Options de barre de connexion");
    put("\u0282",  "Délai");
    put("\u0283",  "d'ouverture:");
    put("\u0284",  "de fermeture:");
    put("\u0285",  "Aucun délai");
    put("\u0286",  "Délai (en ms)");
    put("\u0287",  "Défilement");
    // The switch states stay as "Off" and "On" in this table.
    put("\u0288",  "Off");
    put("\u0333",  "On");
    put("\u0289",  "Déclenchement");
    put("\u0290",  "Le curseur touche le haut de l'écran");
    put("\u0291",  "Curseur dans l'emplacement");
    put("\u0352", "HOBLink JWT - Keypad");
    put("\u0354", "Combinaisons de touches");
    put("\u0355","Réglages");
    put("\u0356","Fermer fenêtre");
    put("\u039f","Enregistrer les réglages lors de la fin de session");
    put("\u0357","Réglages de clavier");
    // These repeat the Non and Oui wording stored earlier but under separate keys. Each key keeps
    // its own copy of the text.
    put("\u0358","Non");
    put("\u0359","Oui");
    put("\u035a","En mode plein écran");
    put("\u035b","Activer Keyboardhook");
    // The two consecutive keys hold identical text. Changing one leaves the other as it is.
    put("\u035c","Rediriger raccourcis Windows");
    put("\u035d","Rediriger raccourcis Windows");
    put("\u0292","Défaut");
    put("\u0293","Effacer");
    put("\u0294","Attibuer");
    put("\u035e","Exécuter");
    put("\u036a","Defaut");
    put("\u0369", "Combinaisons de touches disponibles");
    put("\u0295","Combinaison de touches actuelle");
    put("\u0296","Nouvelle combinaison de touches");
    put("\u0297","Commande");
    put("\u0298","Description");
    put("\u0299","Envoyer les touches");
    // Descriptions of key-combination commands come first. The short command names that follow
    // stay in English, for example "Alt+Tab" and "Printscreen".
    put("\u029a", "Lance le menu DÉMARRER Windows");
    put("\u0300", "Lance la fenêtre de sécurité Windows");
    put("\u0301", "Change de programme de gauche à droite");
    put("\u0302", "Change de programme de droite à gauche");
    put("\u0303", "Change de programme dans l'ordre de leur démarrage");
    put("\u0304", "Afficher le menu pop-up de la fenêtre");
    put("\u0305", "Capture d'écran de la session");
    put("\u0306", "Capture d'écrand de la fenêtre active");
    put("\u0307", "Termine le programme actif");
    put("\u0308", "Change entre mode plein écran et mode fenêtre");
    put("\u0309", "Lancer le keypad");
    put("\u0310", "Montrer le dialogue \"A propos\"");
    put("\u0311", "Reactiver la barre Windows");
    put("\u03a6", "Minimiser la session actuelle");
    // These command names are kept untranslated, and several are joined words without spaces.
    put("\u0312", "Startmenu");
    put("\u0313", "Securitybox");
    put("\u0314", "Alt+Tab");
    put("\u0315", "Shift+Alt+Tab");
    put("\u0316", "Alt+Esc");
    put("\u0317", "Alt+Space");
    put("\u0318", "Printscreen");
    put("\u0319", "Alt+Printscreen");
    put("\u0320", "Alt+F4");
    put("\u0321", "Alt+Enter");
    put("\u0322", "Keypad");
    put("\u0323", "Aboutdialog");
    put("\u0324", "Windowbar");
    put("\u03a7", "Minimiser");
    put("\u035f", "Affichage LED");
    put("\u0360", "CapsLock");
    put("\u0361", "NumLock");
    put("\u0362", "ScrollLock");
    put("\u0363", "Java VM utilisée");
    put("\u0364", "Vendeur:");
    put("\u0365", "Version:");
    put("\u0366", "Système d'exploitation");
    put("\u0367", "Répertoire de travail:");
    put("\u0368", "Répertoire d'installation:");
    put("\u03a8", "Version SSL:");
    put("\u03a9", "Mémoire utilisée:");
    put("\u03aa", "Mémoire disponible maximale:");
    put("\u03ab", "Processeurs disponibles:");
    put("\u03ac", "Nom:");
    put("\u03ad", "Architecture du processeur:");
    put("\u03ae", "Numéro de série:");
    put("\u03a2", "À propos HOBLink JWT...");
    put("\u03a3", "Version");
    put("\u03a4", "Plus d'informations");
    put("\u038d", "Application");
    put("\u0375", "Nom de serveur");
    put("\u0376", "ID de sess.");
    put("\u0377", "Chemin d´application");
    put("\u0378", "Titre");
    put("\u0379", "ID de processus");
    put("\u037a", "Heure de lancement");
    put("\u037b",
        "HOB Gestionnaire d´Applications de True Windows");
    put("\u037c", "Fermer application");
    put("\u037d", "Nouvelle application");
    put("\u037e", "Fichier");
    put("\u037f", "Quitter");
    put("\u0380", "Vue");
    put("\u0381", "Choisir colonnes");
    put("\u0382", "Fréquence de mise à jour");
    put("\u0383", "Haute");
    put("\u0384", "Normale");
    put("\u0385", "Basse");
    put("\u0386", "Arrêt");
    put("\u0388", "Afficher ces colonnes:");
    put("\u0389", "ID de session");
    put("\u038a", "Titre");
    put("\u038b", "Heure de lancement");
    put("\u038c", "Lancer l'application");
    put("\u039d", "Répertoire de travail:");
    put("\u039e", "Nom de l'ordinateur");
    put("\u038e", "Tous les disponibles");
    // Disconnect and licensing reasons follow, each stored as an array even when it has one line.
    // Two-line entries split a single sentence across elements.
    put("\u0335",    new String[] { "Pas de détails disponibles." } );
    put("\u0336",    new String[] { "Un logiciel a demandé la déconnexion." } );
    put("\u0337",
        new String[] { "Un logiciel a déconnecté le client.",
                       "Votre administrateur peut avoir terminé votre connexion." } );
    put("\u0338",
        new String[] { "Déconnexion: Délai d´attente du serveur dépassé" } );
    put("\u0339",
        new String[] { "Déconnexion: Délai d´attente pour logon dépassé" } );
    put("\u033a",
        new String[] { "La session du client a été remplacée par une autre session." } );
    put("\u033b",
        new String[] { "Mémoire disponible insuffisante." } );
    put("\u033c",
        new String[] { "Connexion refusée par le serveur." } );
    put("\u03b0", new String[] { "L'utilisateur spécifié n'a pas les privilèges",
                            "suffisants pour un login à distance." } );
    put("\u033d", new String[] { "Erreur interne de gestion de licences." } );
    put("\u033e",
        new String[] { "Pas de serveur de gestion de licences disponible." } );
    put("\u033f",
        new String[] { "Pas de licence client disponible." } );
    // The second element starts with a space, so the message text keeps the gap between the two
    // parts.
    put("\u0340",
        new String[] { "Le client a obtenu un message", " de licence incorrect" } );
    put("\u0341",
        new String[] { "Le code ID machine ne correspond pas",
                       "au code ID dans la licence client" } );
    put("\u0342",
        new String[] { "Erreur de licence client." } );
    put("\u0343",
        new String[] { "Problème réseau pendant la négociation de licence" } );
    put("\u0344",
        new String[] { "Terminaison imprévue de négociation",
                       "de licence par le client." } );
    put("\u0345",
        new String[] { "Cryptage de message de licence incorrect" } );
    put("\u0346",
        new String[] { "Impossible de mettre à jour ou renouveler",
                       "la licence d´accès du client." } );
    put("\u0347",
        new String[] { "Le serveur n´a pas de licence pour", "accepter des connexions à distance" } );
    put("\u0348",
        new String[] { "Erreur interne de protocole.",
                       "Vérifier le journal d´événements du serveur.." } );
    // RD is kept as written.
    put("\u034c", "Connexion aux serveurs RD");
    put("\u036b",
        new String[] {"Le fichier que vous voulez ouvrir se trouve sur un lecteur",
                      "ou répertoire qui n'a pas encore été mappé.",
                      "Voulez-vous mapper ce lecteur ou répertoire?"} );
    // This is a single String, not an array, unlike most of the error entries around it.
    put("\u03a0", "Échec de l'initialisation du clavier.");
    put("\u0400","Précédent");
    put("\u0401","Suivant");
    put("\u0402","Réessayer");
    put("\u0403","Connecter");
    put("\u0404","Annuler");
    put("\u0405","Maximiser session");
    // This group of Cyrillic letter keys holds proxy progress text. The SOCKS block and the HTTP
    // block below have the same structure, and each has its own "En attente de réponse" entry.
    put("А", "Authentification SOCKS en cours");
    put("Б", "Échec authentification SOCKS");
    put("В", "Authentification SOCKS annulée"); 
    put("Г", "Succès authentification SOCKS");  
    put("Д", "En attente de réponse");  
    // %1; marks where a value goes in the status line.
    put("Е", "Connexion SOCKS à %1; en cours"); 
    put("Р", "Authentification HTTP en cours"); 
    put("С", "Échec authentification HTTP");
    put("Т", "Authentification HTTP annulée"); 
    put("У", "Succès authentification HTTP");  
    put("Ф", "En attente de réponse");  
    put("Х", "Connexion HTTP à %1; en cours");  
    put("Ц", "Entrer les informations login pour le proxy HTTP");
    // "Essai %1;" keeps its marker for the value that completes the sentence.
    put("\u0430", "Essai %1;");                      
    put("\u0431", "Erreur");                         
    put("\u0432", "Erreur SSL");                     
    put("\u0433", "Erreur protocole SOCKS");         
    put("\u0434", "Erreur protocole proxy HTTP");    
    put("\u0435", "Désactiver");
    // This block of lowercase Cyrillic keys holds the step-by-step connection status texts.
    put("р", "Authentification WebSecureProxy en cours");
    put("с", "Échec authentification WebSecureProxy");
    put("т", "Authentification WebSecureProxy annulée"); 
    put("у", "Authentication WebSecureProxy réussie");  
    put("ф", "Résolution hostname '%1;' ...");
    // Two markers appear in order, %1; for the name and %2; inside the parentheses. Both must stay
    // in any rewording.
    put("х", "Hostname '%1;' pas accessible (%2;)!");
    put("ц", "Connexion avec Proxy '%1;' en cours ..."); 
    put("ч", "Connexion établie");  
    put("ш", "Résolution serveur '%1;' ...");  
    put("щ", "Serveur '%1;' pas accessible (%2;)!");  
    put("ъ", "Connexion au serveur '%1;' en cours ..."); 
    put("ы", "Connexion établie");  
    put("ь", "Negotiation Security Layer...");  
    put("э", "Security Layer %1; activée!");  
    put("ю", "Établissement session RDP ...");  
    put("\u0450", "Le module SSL est initialisée..."); 
    put("я", "Connection SSL en cours ..."); 
    put("ё", "Connection SSL établie!");  
    put("ђ", "Authentication CredSSP ...");  
    put("ѓ", "Authentication CredSSP établie!"); 
    // Wake on LAN is kept in English inside the French sentence, and %1; is kept as a marker.
    put("є", "Envoi requête Wake on LAN à '%1;'");
    put("ѕ", "Relai '%1;' injoignable");
    put("і", "Échec de l'envoi de requête Wake on LAN!");
    put("ї","Connexion au WebSecureProxy en cours");
    put("ј","Échec Connexion");
    put("љ","Connexion annulée");
    put("њ","Connexion établie");
    // A long single-line prompt stored as a plain String.
    put("ћ","Veullez entrer le mot de passe pour la base de donnée de certificat");  
    
    // This block holds connection-type names. Several of them keep their original English names as
    // display text.
    put("Ѡ","Dernière connexion:");
    put("ѡ","Serveurs disponibles");
    put("Ѣ","Proxy SOCKS");  
    put("ѣ","Proxy HTTP");    
    put("Ѥ","HOB RD VPN");   
    put("ѥ","Message HOB RD VPN");    
    put("Ѧ","HOB WebSecureProxy");   
    put("ѧ","Wake on LAN");    

    // This block holds options for screen selection and clipboard-style modes, as single-word or
    // short labels.
    put("Ѱ","Automatique");
    put("ѱ","Écran principal");
    put("Ѳ","Écran secondaire");
    put("ѳ","Deux écrans");
    put("Ѵ","Activé (Windows seulement)");
    put("ѵ","Uniquement texte");
    put("Ѷ","Désactivé");

    // Audio and drive-mapping labels follow. "Local Drive Mapping", "RDP Audio" and "HOB Audio"
    // stay untranslated.
    put("ѷ", "Playback:");
    put("Ѹ", "Qualité playback:");
    put("ѹ", "Enregistrement:");
    put("Ѻ", "Qualité enregistrement:");
    put("ѻ", "RDP Audio");
    put("Ѽ", "HOB Audio");
    put("ѽ", "Local Drive Mapping");
    put("Ѿ", "Map lecteurs:");
    put("ѿ", "Aucun");
    put("Ҁ", "Tous (Standard)");
    put("ҁ", "Tous (HOB)");
    put("҂", "Uniquement ceux configurés");
    put("҃", "Connexion en cours");
    put("҄", "Utiliser cet écran:");
    put("҅", "Afficher la barre de connexion");
    put("҆", "Couleurs");
    put("҇", "Resources système");
    put("҈", "Scanner");
    put("҉", "Activer redirection TWAIN");
    put("Ҋ", "Smartcard");
    put("ҋ", "Activer Smartcard");

    // A two-line question stored as an array, the first line stating the event and the second
    // asking the user.
    put("\u036f", new String[]{"Un nouveau lecteur non-mappé a été detecté.",
                          "Désirez-vous mapper ce lecteur?"});  

    put("ҍ", "Continuer");

    put("\u0500", "Fonctions");
    put("\u0501", "Extensions spécifiques au système");
    put("\u0502", "Interface graphique natif RDP");
    put("\u0503", "TrueWindows");
    put("\u0504", "Notification System event");
    put("\u0505", "Clavier natif Windows");
    put("\u0506", "Système audio");
    put("\u0507", "Niveau de cryptage RDP");

    // There are four support-level words, ordered from disabled through unsupported and partly
    // supported to supported.
    put("\u0510", "désactivé"); 
    put("\u0511", "non supporté");
    put("\u0512", "en partie supporté");
    put("\u0513", "supporté");

    // These negotiation error texts are single Strings. The entry ending "code d'erreur: " keeps a
    // trailing space.
    put("\u0520", "Échec négotiation RDP");
    put("\u0521", "SSL est nécessaire pour le serveur mais HOBLink Secure n'est pas activé.");
    put("\u0522", "Les protocoles externes de securité ne sont pas supportés.");
    put("\u0523", "Le serveur n'a pas de certificat d'authentification serveur valide.");
    put("\u0524", "Utilisation inconsistente du protocole de sécurité sélectionné.");
    put("\u0525", "Une sécurité améliorée avec CredSSP est nécessaire mais n'est pas supportée HOBLink JWT.");
    put("\u0526", "code d'erreur: ");
    put("\u0527", "Paramètres de login Windows");
    // %1; sits inside escaped quotes, so the substituted value appears quoted in the French
    // sentence.
    put("\u0528", "Veuillez entrer les paramètres de login pour \"%1;\".");
    put("\u0529", "Les paramètres de login n'ont pas été acceptées. Veuillez réessayer.");
    put("\u0530", "Les paramètres de login par défaut pour \"%1;\" ne sont pas disponibles. Veuillez en entrer de nouveaux.");
    put("\u0531", "La délégation des paramètres de login par défaut pour \"%1;\" ne sont pas autorisés. Veuillez en entrer de nouveaux.");
    put("\u0532", "Le login a échoué (code d'erreur %1;). Veuillez entrer de nouveaux paramètres de login.");
    put("\u0533", "L'application publiée \"%1;\" n'est pas trouvée.");
    put("\u0534", "La configuration True Windows \"%1;\" n'est pas trouvée.");
    // \n characters split this value into four lines inside one String. The markers %1;, %2; and
    // %3; appear in order, and the last sits inside the sentence about the extra seconds.
    put("\u0535", "Le module HOB RD ES sur le serveur ne répond pas.\nTrue Windows n'est pas disponible.\nCliquer '%1;' pour vous déconnecter du serveur.\nCliquer '%2;' pour attendre %3; secondes supplémentaires.");
    put("\u0536", "Une erreur inattendue a été encontrée.");
    put("\u0540", "Recherche terminée. Veuillez choisir un serveur dans la liste.");
    put("\u0541", "Recherche terminée. Veuillez choisir une application dans la liste.");
    put("\u0550", "Minimiser HOBLink JWT True Windows Pure Java");
    put("\u0551", "Fermer HOBLink JWT True Windows Pure Java");

    put("\u0552", "Restaurer");
    put("\u0553", "Minimiser");
    put("\u0554", "Fermer");

    put("\u0560", "Entrée invalide");
    // The range message uses three markers: the value's name, then the lower and upper bounds.
    // Their order in the sentence fixes which marker belongs where.
    put("\u0561", "La valeur \"%1;\" doit être entre %2; et %3;!");
    put("\u0562", "La valeur \"%1;\" ne doit pas être vide!");
    
    put("\u0563", "Quitter HOBLink JWT");
    put("\u0564", "Veuillez patienter pendant la fermeture des sessions ...");
    put("\u0565", "Fermeture JWT");

    // This title stays in English while the message below is French.
    put("\u0570", "Security Warning");
    // The doubled \n sequences leave blank lines around the reason, which is inserted at %1;.
    put("\u0571", "L'ordinateur distant n'est pas digne de confiance!\n\nLa vérification du certificat a échoué pour la raison suivante:\n%1;\n\nSouhaitez-vous continuer avec ce certificat?");
    put("\u0572", "Le certificat root est inconnu!");
    put("\u0573", "Le certificat peer est revoqué!");
    put("\u0574", "Le certificat peer a expiré ou est invalide!");
    put("\u0575", "Le certificat peer n'est pas encore valide!");
    put("\u0576", "Le certificat root a expiré ou est invalide!");
    put("\u0577", "Le certificat root n'est pas encore valide!");
    put("\u0578", "La chaîne intermédiaire de certificats a expirée ou est invalide!");
    put("\u0579", "La chaîne intermédiaire de certificats n'est pas encore valide!");
    put("\u057a", "Erreur non spécifiée %1;!");
    put("\u057b", "Détails de certificats");
    put("\u057c", "Délivreur:");
    put("\u057d", "Détenteur:");
    put("\u057e", "Validité:");
    // The validity text uses %1; as the start and %2; as the end of the range.
    put("\u057f", "Du %1; au %2;");
    put("\u0580", "Numéro de série:");
    put("\u0581", "Signature:");
    put("\u0582", "Toujours accepter ce certificat");
    put("\u0583", "Accepter");
    put("\u0585", "Refuser");
    // This value uses \r rather than \n between its two parts. It also uses a typographic
    // apostrophe, which needs the source encoding preserved.
    put("\u0586", "L’adresse cible (%1;) ne correspond pas au\rnom commun du certificat (CN=%2;)!");

    // This block holds the dynamic-connect dialog labels, ending with an error line whose %1; is
    // followed by \n before the retry request.
    put("\u0590", "WSP Dynamic Connect");
    put("\u0591", "Nom ou adresse IP:");
    put("\u0592", "Port:");
    put("\u0593", "Mot de passe VNC:");
    put("\u0594", "Utiliser VNC avec SSL");
    put("\u0595", "Activer connection VNC partagée");
    put("\u0596", "Veuillez entrer les informations de connexion.");
    put("\u0597", "Erreur: %1;.\nVeuillez réessayer.");

}
 
}
