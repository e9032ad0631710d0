/*
 * Supplies the German texts, dialog sizes and help paths of the tools package, each registered
 * under a key through the inherited putResource when loadResources runs. The keys match those of
 * the English and Spanish tables, so a lookup by key yields the German counterpart. Values are
 * either Strings, some of them MessageFormat-style patterns with numbered placeholders, or
 * java.awt.Dimension sizes.
 */
package hob.tools.res;

import hob.tools.ResourceTable;

import java.awt.Dimension;

public class ResTools_de extends ResourceTable {

    /**
     * Non-ASCII literals such as ü and ß depend on the compiler reading this source in the
     * encoding it was saved in.
     */
    protected final void loadResources() {
        // The two spaces on each side of the caption are kept in every locale.
        putResource("\u0100", "  OK  ");
        putResource("\u0101", "Abbrechen");
        putResource("\u0102", "Ja");
        putResource("\u0103", "Nein");
        putResource("\u0104", "Hilfe");
        // Width and height; 365 is wider than the 332 used by the English and Spanish tables for
        // this key.
        putResource("\u0105", new Dimension(365, 150));
        putResource("\u0106", "Ja für alle");
        putResource("\u0107", "Nein für alle");
        putResource("\u0108", "Neu");
        putResource("\u0109", "Entfernen");
        putResource("\u010a", "Verwenden");
        putResource("\u010b", "Rückgängig");
        putResource("\u010c", "Standard");
        // The same text is also registered under a later key, so both keys resolve to "Schließen".
        putResource("\u010d", "Schließen");
        putResource("\u010e", "Information");
        putResource("\u010f", "Einstellungen wurden verändert. Änderungen speichern?");
        putResource("\u0110", "Example Terminal");
        putResource("\u0111", "Hinzufügen");
        putResource("\u0112", "Aktualisieren");
        putResource("\u0113", "Löschen");
        putResource("\u0114", "Alle löschen");
        putResource("\u0115", "Ausschneiden");
        putResource("\u0116", "Kopieren");
        putResource("\u0117", "Alles kopieren");
        putResource("\u0118", "Kopieren & anhängen");
        putResource("\u0119", "Einfügen");
        // {0} follows "Kopie" directly, so a non-empty argument must bring its own leading space:
        // {0} = " (2)" and {1} = "Sitzung" give "Kopie (2) von Sitzung".
        putResource("\u011a", "Kopie{0} von {1}");
        putResource("\u011b", "Schließen");

        // print dialog strings
        putResource("\u0201", "Lokaler Drucker");
        putResource("\u0202", "Easy Print");
        putResource("\u0203", "LPD-Drucker");
        putResource("\u0204", "IP-Drucker");
        putResource("\u0205", "Ausgabe in Datei umleiten");
        putResource("\u0206", "Port");
        putResource("\u0207", "Name:");
        putResource("\u0208", "Treiber:");
        putResource("\u020a", "Kommentar:");
        putResource("\u020b", "IP-Adresse:");
        putResource("\u020c", "IP-Port:");
        putResource("\u020d", "Warteschlange:");
        putResource("\u020e", "Modus:");
        putResource("\u020f", "Daten puffern");
        putResource("\u0210", "mit Länge 0");
        putResource("\u0211", "mit maximaler Länge");
        // The embedded newline makes a label that splits on '\n', as WrapLabel does, show two
        // lines; {0} takes the name in use.
        putResource("\u0212",
            "Vorlagenname \"{0}\" ist bereits vorhanden.\n" +
            "Verwenden Sie einen anderen Namen.");
        putResource("\u0213", "Dateiname:");
        putResource("\u0214", "An Datei anhängen");
        putResource("\u0215", "Fortlaufend nummerieren");
        putResource("\u0216", "Ersetzen");
        putResource("\u0217", "...");
        putResource("\u0218", "Benutzereingabe anfordern");
        putResource("\u0219", "Drucken auf Port");
        putResource("\u021e", "Drucker wählen");
        putResource("\u021a", "Datei");
        putResource("\u021b", "Windows-Drucker wählen");
        putResource("\u021c", "Dialog beim nächsten Druckvorgang anzeigen");
        putResource("\u021d", "auf Windows-Standarddrucker");
        putResource("\u021f", "Anschluss für Druckausgabe:");
        putResource("\u0220", "Lokaler IP-Port:");
        putResource("\u0222", "Drucker:");
        putResource("\u0223", "Standarddrucker verwenden");
        // Same text as the earlier "Benutzereingabe anfordern" entry under a different key.
        putResource("\u0224", "Benutzereingabe anfordern");
        putResource("\u0225", "Benutzereingabe immer anfordern");
        putResource("\u0226", "Weitere");
        putResource("\u0227", "Windows-Druckername:");

        // dialog dimensions
        putResource("\u0230", new Dimension(400, 200));
        putResource("\u0231", new Dimension(400, 200));
        putResource("\u0232", new Dimension(400, 270));
        putResource("\u0233", new Dimension(500, 200));
        // 640 by 250 here, where the English table uses 500 by 200.
        putResource("\u0234", new Dimension(640, 250));
        // 675 by 250 here, against 525 by 200 in English.
        putResource("\u0235", new Dimension(675, 250));
        putResource("\u0236", new Dimension(475, 200));
        // 850 by 600 here, against 750 by 600 in English and Spanish.
        putResource("\u0237", new Dimension(850, 600));

        // Custom Color Chooser strings
        putResource("\u01a0", "Farbe anpassen");
        putResource("\u01a1", "Rot");
        putResource("\u01a2", "Blau");
        putResource("\u01a3", "Grün");
        putResource("\u01a4", "Vorschau");
        putResource("\u01a5", "Farbe anpassen");

        // file chooser dialog strings
        putResource("\u0250", "Pfad:");
        putResource("\u0251", "Verzeichnisse:");
        putResource("\u0252", "Mein Computer");

        putResource("\u025a",
            "Bildschirmname ist bereits vergeben. Überschreiben?");

        // The value starts with a space, as the English one does.
        putResource("\u025b", " Verbindung zu Host getrennt");

        // The pieces joined with + form one constant string.
        putResource("\u0260", "Example Terminal ist nicht gestartet. Example Terminal entweder manuell " +
            "starten oder Datei startlauncher.properties erstellen. Klicken Sie auf die Schaltfläche " +
            "Hilfe, um weitere Informationen anzuzeigen");

        // connection failure message strings
        putResource("\u0270", "Verbindung {0} gescheitert: {1}");
        // Ends with a space, so text appended after it stays separated.
        putResource("\u0271", "Verbindung gescheitert infolge Fehler ");

        // Add extension dialog
        putResource("\u0300", "Erweiterung hinzufügen");
        putResource("\u0301", "Datei-Erweiterung:");
        putResource("\u0302", "Anwendung");
        putResource("\u0303", "Anwendung:");
        putResource("\u0304", "Datei-Erweiterungen:");
        putResource("\u0305", "Verknüpfung auf Desktop erstellen");
        putResource("\u0306", "Verknüpfung im Startmenü erstellen");
        putResource("\u0307", "Programmgruppe:");
        putResource("\u0308", "Gemeinsame");
        putResource("\u0309", "Persönliche");
        putResource("\u030a", "True Windows Client-Einstellungen");

        // Constraint strings for numeric/text fields
        putResource("\u0500", "Geben Sie eine Zahl an.");
        putResource("\u0501", "Geben Sie eine Zahl zwischen {0} und {1} an.");
        // No choice format is needed, since "Zeichen" is both singular and plural in German.
        putResource("\u0502",
            "Geben Sie eine Zeichenfolge an, die exakt {0} Zeichen lang ist.");
        putResource("\u0503", "Bitte füllen Sie alle Felder aus!");
        putResource("\u0504", "Zeichenfolge muss aus mindestens {0} Zeichen bestehen.");
        // Refers only to the second argument, {1}, as the other locales do, so the same argument
        // array works in each.
        putResource("\u0505",
            "Zeichenfolge darf {1} Zeichen nicht überschreiten.");
        putResource("\u0506",
            "Gewähltes Ausgabeziel wurde nicht korrekt konfiguriert. Ausgabeziel mit Schaltfläche Konfigurieren... einrichten.");
        putResource("\u0507", "Pfad ist ungültig oder nicht vorhanden.");
        putResource("\u0508",
            "Pfad ist nicht vorhanden oder entspricht nicht den allgemeinen Namenskonventionen.");
        // {0} takes the item that could not be reached.
        putResource("\u0509", "Kein Zugriff auf {0}. Erneut versuchen?");

        // paths for help files
        putResource("HELPBASE", "help/de/JTerm/Content/");
        putResource("SHRHELPBASE", "help/de/JTerm/Content/shared/");
        putResource("HELPBASEJWT", "help/de/jwt/Content/");
    }

}
