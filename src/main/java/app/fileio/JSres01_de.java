/*
 * Fills the German resource table: loadResources calls put once per entry, keying each value by a
 * single character and storing either display text, a whole number boxed as Integer, or, under the
 * last key, the language code.
 */
package app.fileio;

public final class JSres01_de extends LocalizedResources
{
    protected final void loadResources ()
    {
      // Each of the four language classes here puts this same set of keys, each with its own text,
      // so a key added in one class has no counterpart in the others until it is put there too.
      put("\u0100","Pfad:");
      put("\u0101","Verzeichnis:");
      put("\u0102","Wurzelverzeichnis:");
      put("\u0103","Computer");
      put("\u0104","OK");
      put("\u0105","Abbrechen");
      put("\u0106","Hilfe");
      put("\u0107","Drucken");
      
      put("\u0108","SOCKS Authentifizierung");
      put("\u0109","Geben Sie bitte die Anmeldedaten f\u00fcr den SOCKS Proxy ein");
      put("\u0110","Benutzername:");
      put("\u0111","Passwort:");
      put("\u0112","Eingabe:");
      put("\u0113","Anmeldung");
      put("\u0114","Server ausw\u00e4hlen");
      put("\u011b","Die eingegebenen neuen Passw\u00f6rter sind nicht identisch. Bitte geben Sie sie nocheinmal ein.");
      put("\u0115","Passwort \u00e4ndern");
      put("\u0116","Neues Passwort:");
      put("\u0117","Passwort best\u00e4tigen:");
      put("\u0118","Bitte w\u00e4hlen Sie einen der folgenden Server aus:");
      put("\u0119","Verbinde mit Server. Bitte warten.");
      // The \n splits the message into two lines, and the %1; marker is kept exactly as written in
      // every language version of this entry.
      put("\u011a","Verbleibende Zeit f\u00fcr den Verbindungsaufbau:\n%1; Sekunden.");
      
      put("\u0120","Druckerauswahl");
      put("\u0121","Drucker:");

      put("\u0200","Zus\u00e4tzliche Webressourcen");
      put("\u0201","Bibliothek ausw\u00e4hlen");
      put("\u0202","Bibliothek importieren");
      put("\u0203","OS");
      put("\u0204","Sub OS");
      put("\u0205","Arch.");
      put("\u0206","Schl\u00fcssel");
      put("\u0207","Bibliothek");
      put("\u0208","Abh\u00e4ngigkeiten");
      // These six numbers are the same in the German, English and Spanish classes; only the French
      // class uses larger values for the first three.
      put("\u0210",new Integer(80));
      put("\u0211",new Integer(80));
      put("\u0212",new Integer(50));
      put("\u0213",new Integer(80));
      put("\u0214",new Integer(300));
      put("\u0215",new Integer(200));
      put("\u0220","Hinzuf\u00fcgen");
      put("\u0221","Aktualisieren");
      put("\u0222","Entfernen");
      put("\u0223","Bibliotheksdatei:");
      put("\u0224","Betriebssystem:");
      put("\u0225","Subbetriebssystem:");
      put("\u0226","Prozessorarchitektur:");
      put("\u0227","Abh\u00e4ngigkeiten:");
      put("\u0228","Schl\u00fcsselname:");
      put("\u0230","Fehler: ");
      put("\u0231","Die Bibliothek konnte nicht importiert werden.");
      put("\u0232","Es exististiert bereits ein solcher Eintrag.");
      put("\u0233","Schl\u00fcsselnamen, die mit 'hob.' beginnen, sind reserviert.");
      put("\u0234","Schl\u00fcsselnamen d\u00fcrfen folgende Zeichen nicht enthalten:\n@ _ \\ / : * ? \" < > |");

      // The last entry stores the two-letter language code rather than display text.
      put("\u0240","de");
    }
}
