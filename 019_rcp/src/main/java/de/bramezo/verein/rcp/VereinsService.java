/*
 * Declares the operations a client uses to read and write club data: members, equipment and its
 * inspections, duties, honours, ranks, courses, the club record and statistics reports. Every
 * method takes a GUID session identifier first and declares throws Exception, so callers need a
 * session value and must handle failure on any call. Reads come as getAll lookups, find searches
 * that take a value of the searched type, and getErweiterungen calls returning extensions for one
 * member, device or duty. Writes go through store overloads selected by argument types.
 */
package de.bramezo.verein.rcp;

import de.bramezo.util.GUID;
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

public interface VereinsService
{
    /**
     * Searches members with a Mitglied value as the criterion; the overload taking a Zielgruppe
     * and an int searches by target group instead.
     */
    public List<Mitglied> findMitglieder(GUID sessionId, Mitglied mitglied) throws Exception;
    public List<Gruppe> getAllGruppe(GUID sessionId) throws Exception;
    public List<Funktion> getAllFunktion(GUID sessionId) throws Exception;
    public List<Status> getAllStatus(GUID sessionId) throws Exception;
    public List<BeitragsArt> getAllBeitragsArt(GUID sessionId) throws Exception;
    /**
     * Saves a member with its extension list in one call, together with both the previous and the
     * new function history entry.
     */
    public void store(GUID sessionId, Mitglied mitglied, List<MitgliedsErweiterung> erweiterungen, FunctionHistoryEntry oldFhe, FunctionHistoryEntry newFhe) throws Exception;

    /**
     * The three getErweiterungen overloads are chosen by the static argument type, so a bare null
     * literal as second argument does not compile because the call is ambiguous.
     */
    public List<MitgliedsErweiterung> getErweiterungen(GUID sessionId, Mitglied mitglied) throws Exception;
    public List<Lehrgang> getAllLehrgang(GUID sessionId) throws Exception;
    public List<Dienstgrad> getAllDienstgrad(GUID sessionId) throws Exception;

    public void store(GUID sessionId, Geraet geraet, List<GeraeteErweiterung> erweiterungen) throws Exception;
    public List<GeraeteErweiterung> getErweiterungen(GUID sessionId, Geraet geraet) throws Exception;
    public List<Geraet> findGeraet(GUID sessionId, Geraet geraet) throws Exception;
    public List<PruefungsTyp> getAllPruefungsTypen(GUID sessionId) throws Exception;
    public void store(GUID sessionId, Pruefung pruefung) throws Exception;

    public List<DienstErweiterung> getErweiterungen(GUID sessionId, Dienst dienst) throws Exception;
    public List<Dienstart> getAllDienstart(GUID sessionId) throws Exception;
    public List<Zielgruppe> getAllZielgruppe(GUID sessionId) throws Exception;
    public void store(GUID sessionId, Dienst dienst, List<DienstErweiterung> erweiterungen) throws Exception;
    public List<Dienst> findDienste(GUID sessionId, Dienst dienst) throws Exception;
    public List<Mitglied> findMitglieder(GUID sessionId, Zielgruppe zielgruppe, int anzahlDienste) throws Exception;

    public Verein getVerein(GUID sessionId) throws Exception;
    public void store(GUID sessionId, Verein verein) throws Exception;

    public List<Ehrung> getAllEhrung(GUID sessionId) throws Exception;

    /**
     * Takes honour edits as two lists, entries to remove and entries changed or new. The rank and
     * course variants need their own names because List<Dienstgrad> and List<Lehrgang> erase to
     * the same parameter types as this overload.
     */
    public void store(GUID sessionId, List<Ehrung> deletedEhrungen, List<Ehrung> changedOrCreatedEhrungen) throws Exception;

    public void storeDienstgrade(GUID sessionId, List<Dienstgrad> deleted, List<Dienstgrad> changedOrCreated) throws Exception;

    public void storeLehrgaenge(GUID sessionId, List<Lehrgang> deleted, List<Lehrgang> changedOrCreated) throws Exception;

    public void store(GUID sessionId, Dienstart dienstart) throws Exception;

    /**
     * Each create method takes the same dates, target group or status as its prepare partner plus
     * a String-to-String parameter map, and returns one String where prepare returns a list.
     */
    public List<String> prepareDienstStatistik(GUID sessionId, Date vom, Date bis, Zielgruppe zielgruppe) throws Exception;
    public String createDienstStatistik(GUID sessionId, Date vom, Date bis, Zielgruppe zielgruppe, Map<String, String> parameter) throws Exception;
    public List<String> prepareMitgliederStatistik(GUID sessionId, Date stichtag, Status reportableStatus) throws Exception;
    public String createMitgliederStatistik(GUID sessionId, Date stichtag, Status reportableStatus, Map<String, String> parameter) throws Exception;
    /**
     * Unlike the two statistics, the birthday list has no prepare partner.
     */
    public String createGeburtstagsListe(GUID sessionId, Date stichtag, Map<String, String> parameter) throws Exception;
    
    /**
     * Members are the only entity with a delete method; honours, ranks and courses are removed
     * through the deleted lists of their store calls.
     */
    public void delete(GUID sessionId, Mitglied mitglied) throws Exception;
}
