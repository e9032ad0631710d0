package hob.tools.res;

import hob.tools.ResourceTable;

import java.awt.Dimension;

/**
 * Declares no fields; every entry goes into the table through the inherited putResource.
 */
public class ResTools_fr extends ResourceTable {

	/**
	 * Declared final, so a subclass of this table cannot replace the French entries by overriding
	 * it. Text and sizes share one table, so whoever reads a key must expect the type stored for
	 * that key.
	 */
	protected final void loadResources() {

		// The spaces padding OK are part of the stored text, not formatting added elsewhere.
		putResource("\u0100",          "  OK  ");
		putResource("\u0101",      "Annuler");
		putResource("\u0102",         "Oui");
		putResource("\u0103",          "Non");

		putResource("\u0104",        "Aide");

		// A size, not text: 365 wide by 150 high. The Chinese table stores 365 by 125 under this
		// key, so the size is set per language.
		putResource("\u0105",          new Dimension( 365, 150 ));

		putResource("\u0106",      "Oui pour tous");
		putResource("\u0107",       "Non pour tous");

		putResource("\u0108",         "Nouveau");
		putResource("\u0109",      "Supprimer");
		putResource("\u010a",       "utiliser");
		putResource("\u010b",     "Anuller");
		putResource("\u010c",     "D\u00e9faut");
		putResource("\u010d",       "Fermer");

		putResource("\u010e",        "Information");
		putResource("\u010f", "Configuration a \u00e9t\u00e9 modifi\u00e9e. Enregistrer?");
		putResource("\u0110", 	      "HOBLink J-Term");

		putResource("\u0111",         "Ajouter");
		putResource("\u0112",     "Mettre \u00e0 jour");
		putResource("\u0113",      "Supprimer");
		putResource("\u0114",   "Supprimer tous");
		putResource("\u0115",         "Couper");
		putResource("\u0116",        "Copier");
		putResource("\u0117",     "Copier tout");
		putResource("\u0118",     "Copier et ajouter");
		putResource("\u0119",       "Coller");
		// {0} and {1} are positional slots for the caller's arguments. A translation may move them
		// but must keep both indices.
		putResource("\u011a",    "Copie {0} de {1}");
		putResource("\u011b", 	  "Fermer");


		// Direct Configuration Tab

		putResource("\u0201",       "Imprimante locale");
		putResource("\u0202",   "Easy Print");
		putResource("\u0203",       "Imprimante LPD");
		putResource("\u0204",    "Imprimante IP");
		putResource("\u0205",        "Envoyer impression \u00e0 fichier");

		putResource("\u0206",        "Port");
		putResource("\u0207",        "Nom:");
		putResource("\u0208",      "Pilote:");

		putResource("\u020a",     "Commentaire:");

		putResource("\u020b",        "Adresse IP:");
		putResource("\u020c",        "Port IP:");
		putResource("\u020d",       "Queue d\u00b4attente:");
		putResource("\u020e",        "Mode:");
		putResource("\u020f",       "M\u00e9moire tampon");
		putResource("\u0210",       "avec longueur 0");
		putResource("\u0211",       "avec longueur maximale");

		// The \n breaks the message onto a second line, and the escaped quotes keep {0} wrapped in
		// double quotes in the shown text.
		putResource("\u0212",      "Mod\u00e8le \"{0}\" existe d\u00e9j\u00e0.\nUtilisez un autre nom.");

		putResource("\u0213", "Nom de fichier:");

		putResource("\u0214",      "Ajouter \u00e0 fichier");
		putResource("\u0215",     "\u00c9numm\u00e9rer");
		putResource("\u0216",  "Remplacer");

		putResource("\u0217",   "...");
		putResource("\u0218", "Demander action d\u00b4utilisateur");

		putResource("\u0219",      "Impression sur port");
		putResource("\u021e",     "Choisir imprmante");

		putResource("\u021a",        "Fichier");


		// Wrapping direct configuration tab
		
		putResource("\u021b",    "Choisir imprimante Windows");
		putResource("\u021c",        "Afficher dialogue lors prochaine impression");
		putResource("\u021d",       "sur imprimante Windows de d\u00e9faut");

		putResource("\u021f",   "Interface pour impression:");
		putResource("\u0220",    "Port IP local:");

		putResource("\u0222",     "Imprimante:");

		putResource("\u0223",    "Utiliser imprimante par d\u00e9faut");
		putResource("\u0224",  "Choix utilisateur (une fois)");
		putResource("\u0225",  "Choix utilisateur (chaque fois)");
		putResource("\u0226",     "Autres");
		putResource("\u0227",   "Nom d\u00b4imprimante Windows:");

		// dialog sizes
		putResource("\u0230",	 	  new Dimension( 400, 200 ));
		putResource("\u0231",      new Dimension( 400, 200 ));
	    putResource("\u0232",          new Dimension( 400, 270 ));
		putResource("\u0233",       new Dimension( 500, 200 ));
		putResource("\u0234", 	   	  new Dimension( 640, 250 ));
		putResource("\u0235", 	      new Dimension( 675, 250 ));

		putResource("\u0236",	  new Dimension( 475, 200 ));

		putResource("\u0237", 	  new Dimension( 750, 600 ));

		// color Adjustments

		putResource("\u01a0",        "Adapter couleur");

		putResource("\u01a1",           "Rouge");
		putResource("\u01a2",          "Bleu");
		putResource("\u01a3",         "Vert");

		putResource("\u01a4",       "Pr\u00e9vision");

		putResource("\u01a5",         "Adapter couleur");


		// file selection

		putResource("\u0250",   "Chemin:");
		putResource("\u0251",     "R\u00e9pertoires:");
		putResource("\u0252",     "Mon poste");

		// location

		putResource("\u025a",        "Nom d\u00b4\u00e9cran existe d\u00e9j\u00e0. \u00c9craser?");

		putResource("\u025b",    " Connexion \u00e0 h\u00f4te s\u00e9par\u00e9e");

		// panic
		putResource("\u0260",     "HOBLink J-Term n\u00b4est pas actif. Lancez HOBLink J-Term \u00e0 la main ou cr\u00e9ez fichier startlauncher.properties.");

 		// wire progressmeter
 		putResource("\u0270",     "Connexion {0} a \u00e9chou\u00e9e: {1}");

 		putResource("\u0271","Connexion a \u00e9chou\u00e9e (suite \u00e0 erreur) "  );

 		// AssociationGUI
 		putResource("\u0300", "Ajouter suffixe");
 		putResource("\u0301",  "Suffixe fichier:");
 		putResource("\u0302",      "Application");
 		putResource("\u0303",  "Application:");
 		putResource("\u0304",   "Suffixes fichiers:");

 		putResource("\u0305",   "Cr\u00e9er lien sur bureau");
 		putResource("\u0306",   "Cr\u00e9er lien dans menu 'd\u00e9marrer'");
 		putResource("\u0307", "Groupe de programmes:");

 		putResource("\u0308",    "Commun");
 		putResource("\u0309", "Personnel");

 		putResource("\u030a",     "Configuration du client True Windows");
 		
 		// VALIDATOR

 		putResource("\u0500",       "Indiquez un nombre.");
 		// {0} comes before {1}, so the first argument is read as the first bound of the range and
 		// the second as the other.
 		putResource("\u0501",  "Indiquez un nombre entre {0} und {1} an.");
 		putResource("\u0502",         "Ins\u00e9rez {0} caract\u00e8res.");
 		putResource("\u0503",     "Valeur manque!");
 		putResource("\u0504",      "Un minimum de {0} caract\u00e9res est requis.");
 		// Only {1} appears, not {0}, so the maximum length comes from the second argument the
 		// caller supplies. The Chinese entry under this key does the same.
 		putResource("\u0505",      "La longueuer maximale est {1} caract\u00e8res.");
 		putResource("\u0506", "Destination n\u00b4est pas configur\u00e9e correctement.");
 		putResource("\u0507",   "Chemin invalide ou non existant.");

 		// Keys 0507 and 0508 carry identical French text, while the Chinese table gives them
 		// different text, so they stay separate entries.
 		putResource("\u0508",               "Chemin invalide ou non existant.");
 		putResource("\u0509",              "{0} est inaccessible. Nouvelle tentative?");

 		// language specific help
 		putResource("HELPBASE",     "help/en/JTerm/Content/");
 		putResource("SHRHELPBASE",     "help/en/JTerm/Content/shared/");
 		putResource("HELPBASEJWT",     "help/en/jwt/Content/");
 	}
}
