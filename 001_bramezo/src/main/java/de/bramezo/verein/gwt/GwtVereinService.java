/*
 * Declares the synchronous GWT RPC contract: searches keyed by an entity or a filter object,
 * lookups of whole lists, store calls that take an entity with its earlier extension list, and
 * report output split into prepare and create calls. Server calls are reached under the relative
 * path given by the annotation, and every method may report failure as RemoteException. Each
 * method needs a counterpart in GwtVereinServiceAsync with the same name and parameters plus a
 * trailing AsyncCallback of the return type. All parameter and result types must be
 * GWT-serializable.
 */
package de.bramezo.verein.gwt;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.bramezo.util.RemoteException;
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
 * GWT resolves this path against the module base URL to reach the servlet, so the server side has
 * to be mapped to the same path.
 */
@RemoteServiceRelativePath("GwtVereinService")
public interface GwtVereinService extends RemoteService
{
    /**
     * Same literal as the annotation value but not tied to it, so changing one without the other
     * lets them drift apart.
     */
    public static final String RELATIVE_SERVICE_PATH = "GwtVereinService";

    /**
     * Löscht eine Entität
     * @param mitglied
     * @throws RemoteException
     */
    void delete(Mitglied mitglied) throws RemoteException;

    List<Mitglied> findMitglieder(Mitglied mitglied) throws RemoteException;

    List<Mitglied> findMitglieder(Zielgruppe zielgruppe, int anzahl) throws RemoteException;


    List<Geraet> findGeraet(Geraet geraet) throws RemoteException;

    List<Funktion> getAllFunktion() throws RemoteException;

    List<Gruppe> getAllGruppe() throws RemoteException;

    List<Status> getAllStatus() throws RemoteException;

    List<Zielgruppe> getAllZielgruppe() throws RemoteException;

    List<Dienstart> getAllDienstart() throws RemoteException;

    List<BeitragsArt> getAllBeitragsArt() throws RemoteException;

    /**
     * Besides the member, this takes its extension list vorher and two FunctionHistoryEntry
     * values; the store overloads are told apart only by parameter types, so a new overload must
     * not collide with these.
     */
    void store(Mitglied mitglied, List<MitgliedsErweiterung> vorher, FunctionHistoryEntry entry1, FunctionHistoryEntry entry2) throws RemoteException;

    void store(Geraet geraet, List<GeraeteErweiterung> vorher) throws RemoteException;

    MitgliedsErweiterung[] getErweiterungen(Mitglied mitglied) throws RemoteException;

    GeraeteErweiterung[] getErweiterungen(Geraet geraet) throws RemoteException;

    List<Lehrgang> getAllLehrgang() throws RemoteException;

    void store(Lehrgang lehrgang) throws RemoteException;

    List<Dienstgrad> getAllDienstgrad() throws RemoteException;

    List<PruefungsTyp> getAllPruefungsTypen() throws RemoteException;

    void store(Pruefung pruefung) throws RemoteException;

    DienstErweiterung[] getErweiterungen(Dienst dienst) throws RemoteException;

    void store(Dienst dienst, List<DienstErweiterung> vorher) throws RemoteException;

    List<Dienst> findDienst(Dienst dienst) throws RemoteException;

    Verein getVerein() throws RemoteException;

    void store(Verein verein) throws RemoteException;

    List<Ehrung> getAllEhrung() throws RemoteException;

    /**
     * Dienstgrad and Lehrgang pairs use separately named methods because another store(List, List)
     * overload would have the same erasure as this one and would not compile.
     */
    void store(List<Ehrung> before, List<Ehrung> after) throws RemoteException;

    void storeDienstgrade(List<Dienstgrad> alteDienstgrade, List<Dienstgrad> neueDienstgrade) throws RemoteException;

    void storeLehrgaenge(List<Lehrgang> alteLehrgaenge, List<Lehrgang> neueLehrgaenge) throws RemoteException;

    void store(Dienstart editDienstart) throws RemoteException;

    /**
     * Each prepare call returns a list of strings for the given filter; the matching create call
     * takes the same filter plus a string-keyed optionen map and returns a single String.
     */
    List<String> prepareDienstStatistik(Date von, Date bis, Zielgruppe zielgruppe) throws RemoteException;
    
    String createDienstStatistik(Date von, Date bis, Zielgruppe zielgruppe, Map<String, String> optionen) throws RemoteException;

    List<String> prepareMitgliederStatistik(Date stichtag, Status status) throws RemoteException;

    String createMitgliederStatistik(Date stichtag, Status status, Map<String, String> optionen) throws RemoteException;

    String createGeburtstagsListe(Date stichtag, Map<String, String> optionen) throws RemoteException;
}
