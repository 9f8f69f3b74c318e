/*
 * Callback form of GwtVereinService for GWT client code: each of its 34 calls appears here with
 * the same name and leading parameters and a final AsyncCallback. Every method returns void
 * because the result arrives later through the callback. GWT.create on GwtVereinService yields a
 * proxy implementing this interface, and a RemoteException thrown by the server reaches onFailure.
 * Method order differs from the synchronous interface, and GWT does not require it to match.
 */
package de.bramezo.verein.gwt;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.bramezo.verein.Mitglied;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.DienstErweiterung;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.dienstgrad.Dienstgrad;
import de.bramezo.verein.ehrung.Ehrung;
import de.bramezo.verein.funktionen.FunctionHistoryEntry;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.GeraeteErweiterung;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.lehrgang.Lehrgang;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.objects.Gruppe;
import de.bramezo.verein.objects.Status;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * GWT finds this interface by appending Async to the synchronous interface name in the same
 * package, so renaming either one breaks the pairing.
 */
public interface GwtVereinServiceAsync
{
    /**
     * Calls with no result take AsyncCallback<Void>, and onSuccess then receives null.
     */
    void delete(Mitglied mitglied, AsyncCallback<Void> callback);

    void findMitglieder(Mitglied mitglied, AsyncCallback<List<Mitglied>> callback);

    void findMitglieder(Zielgruppe zielgruppe, int anzahl, AsyncCallback<List<Mitglied>> callback);

    void getAllStatus(AsyncCallback<List<Status>> callback);

    void getAllGruppe(AsyncCallback<List<Gruppe>> callback);

    void getAllFunktion(AsyncCallback<List<Funktion>> callback);

    /**
     * Parameter types must match the synchronous store exactly, including both
     * FunctionHistoryEntry values, or GWT rejects the pair during GWT compilation.
     */
    void store(Mitglied mitglied, List<MitgliedsErweiterung> vorher, FunctionHistoryEntry entry1, FunctionHistoryEntry entry2, AsyncCallback<Void> callback);

    /**
     * Array results such as MitgliedsErweiterung[] keep the array type in the callback, matching
     * the synchronous return type.
     */
    void getErweiterungen(Mitglied mitglied, AsyncCallback<MitgliedsErweiterung[]> callback);

    void getAllBeitragsArt(AsyncCallback<List<BeitragsArt>> callback);

    void getAllLehrgang(AsyncCallback<List<Lehrgang>> callback);

    void store(Dienstart dienstart, AsyncCallback<Void> callback);

    void getAllDienstgrad(AsyncCallback<List<Dienstgrad>> callback);

    void getAllEhrung(AsyncCallback<List<Ehrung>> callback);

    void store(Geraet geraet, List<GeraeteErweiterung> vorher, AsyncCallback<Void> callback);

    void getErweiterungen(Geraet geraet, AsyncCallback<GeraeteErweiterung[]> callback);

    void findGeraet(Geraet geraet, AsyncCallback<List<Geraet>> callback);

    void getAllPruefungsTypen(AsyncCallback<List<PruefungsTyp>> callback);

    void store(Pruefung pruefung, AsyncCallback<Void> callback);

    void getErweiterungen(Dienst dienst, AsyncCallback<DienstErweiterung[]> callback);

    void getAllZielgruppe(AsyncCallback<List<Zielgruppe>> callback);

    void getAllDienstart(AsyncCallback<List<Dienstart>> callback);

    void store(Dienst dienst, List<DienstErweiterung> vorher, AsyncCallback<Void> callback);

    void findDienst(Dienst dienst, AsyncCallback<List<Dienst>> callback);

    void getVerein(AsyncCallback<Verein> callback);

    void store(Verein verein, AsyncCallback<Void> callback);

    /**
     * List arguments are sent with their elements, so the element classes must also be
     * serializable for GWT RPC.
     */
    void store(List<Ehrung> before, List<Ehrung> after, AsyncCallback<Void> callback);

    void storeDienstgrade(List<Dienstgrad> alteDienstgrade, List<Dienstgrad> neueDienstgrade, AsyncCallback<Void> callback);

    void storeLehrgaenge(List<Lehrgang> alteLehrgaenge, List<Lehrgang> neueLehrgaenge, AsyncCallback<Void> callback);

    void store(Lehrgang lehrgang, AsyncCallback<Void> callback);

    void prepareDienstStatistik(Date von, Date bis, Zielgruppe zielgruppe, AsyncCallback<List<String>> callback);

    /**
     * The callback type parameter must equal the synchronous return type, which is String here.
     */
    void createDienstStatistik(Date von, Date bis, Zielgruppe zielgruppe, Map<String, String> optionen,
            AsyncCallback<String> callback);

    void prepareMitgliederStatistik(Date stichtag, Status status, AsyncCallback<List<String>> callback);

    void createMitgliederStatistik(Date stichtag, Status status, Map<String, String> optionen,
            AsyncCallback<String> callback);

    void createGeburtstagsListe(Date stichtag, Map<String, String> optionen, AsyncCallback<String> callback);
}
