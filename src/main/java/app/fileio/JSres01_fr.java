/*
 * Fills the French resource table with one put call per single-character key, in the same key set
 * and order as the other language classes, with French text, Integer values and the code "fr"
 * last.
 */
package app.fileio;

public final class JSres01_fr extends LocalizedResources
{
    protected final void loadResources ()
    {
      put("\u0100","Chemin:");
      put("\u0101","Répertoire:");
      put("\u0102","Répertoire de base:");
      put("\u0103","Computer");
      put("\u0104","OK");
      put("\u0105","Annuler");
      put("\u0106","Aide");
      put("\u0107","Imprimer");
      
      put("\u0108","Authentification SOCKS");
      put("\u0109","Entrez données pour login au SOCKS proxy");
      put("\u0110","Nom d\u00b4utilisateur:");
      put("\u0111","Mot de passe:");
      put("\u0112","Données:");
      put("\u0113","Login");
      put("\u0114","Choisissez serveur");
      // The \' escape yields a plain apostrophe; it is legal but not required inside a
      // double-quoted string.
      put("\u011b","Les nouveaux mots de passe entrés ne sont pas identiques. S\'il vous plaît entrer à nouveau.");
      put("\u0115","Changer de mot de passe");
      put("\u0116","Nouveau mot de passe:");
      put("\u0117","Confirmer le mot de passe:");
      put("\u0118","Choisissez un des serveurs suivants:");
      put("\u0119","Essai d´établir une connexion. Veuillez patienter.");
      put("\u011a","Période d´attente pour connexion:\n%1; secondes.");
  
      put("\u0120","Choix de l'imprimante");
      put("\u0121","Imprimante:");
  
      put("\u0200","Ressources web supplémentaires");
      put("\u0201","Choisir librairie");
      put("\u0202","Importer librairie");
      put("\u0203","Famille Syst.dExpl.");
      put("\u0204","Nom Syst.dExpl.");
      put("\u0205","architecture");
      put("\u0206","Nom de clé");
      put("\u0207","fichier importé");
      put("\u0208","dépendences");
      // The first three numbers are larger here (120, 120, 80) than in the other language classes
      // (80, 80, 50); the last three match.
      put("\u0210",new Integer(120));
      put("\u0211",new Integer(120));
      put("\u0212",new Integer(80));
      put("\u0213",new Integer(80));
      put("\u0214",new Integer(300));
      put("\u0215",new Integer(200));
      put("\u0220","Ajouter");
      put("\u0221","Mettre à jour");
      put("\u0222","Supprimer");
      put("\u0223","Fichier librairie:");
      put("\u0224","Famille de système d´exploitation:");
      put("\u0225","Nom de système d´exploitation:");
      put("\u0226","Architecture de processeur:");
      put("\u0227","Dépendences:");
      put("\u0228","Nom de clé:");
      put("\u0230","Erreur: ");
      put("\u0231","Impossible d´importer librairie.");
      put("\u0232","Une entrée identique existe déjà.");
      put("\u0233","Tout nom de clé commençant par 'hob.' est réservé.");
      put("\u0234","Un nom de clé ne peut pas contenir un de ces caractères:\n@ _ \\ / : * ? \" < > |");

      put("\u0240","fr");
    }
}
