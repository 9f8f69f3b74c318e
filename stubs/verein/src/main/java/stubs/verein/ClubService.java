/*
 * Stand-in for the club server program's back end (VereinsService, reached as a remote call): keeps
 * in memory what it is given, per type. The club types have no fields, so a search by example
 * finds every stored object of the example's type, and a delete removes one stored object equal
 * in content (same serialized form). The lookup lists start with two entries each and the club
 * record with one. Every call needs a session of the stand-in's Login. A report is a text file in
 * java.io.tmpdir; its name is returned.
 */
package stubs.verein;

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
import de.bramezo.verein.rcp.VereinsService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClubService implements VereinsService
{
    private final Login login;
    private final Map<Class<?>, List<Object>> data = new HashMap<Class<?>, List<Object>>();

    public ClubService(Login login)
    {
        this.login = login;
        for (Object o : new Object[] {new Gruppe(), new Gruppe(), new Funktion(), new Funktion(), new Status(), new Status(),
            new BeitragsArt(), new BeitragsArt(), new PruefungsTyp(), new PruefungsTyp(), new Zielgruppe(), new Zielgruppe(),
            new Dienstart(), new Dienstart(), new Lehrgang(), new Lehrgang(), new Dienstgrad(), new Dienstgrad(),
            new Ehrung(), new Ehrung(), new Verein()})
        {
            list(o.getClass()).add(o);
        }
    }

    private List<Object> list(Class<?> type)
    {
        return data.computeIfAbsent(type, t -> new ArrayList<Object>());
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> List<T> all(GUID sessionId, Class<T> type) throws Exception
    {
        login.check(sessionId);
        return new ArrayList<T>((List<T>) list(type));
    }

    /**
     * Adds the objects that are not null to the lists of their types.
     */
    private synchronized void add(GUID sessionId, Object... objects) throws Exception
    {
        login.check(sessionId);
        for (Object o : objects)
        {
            if (o != null)
            {
                list(o.getClass()).add(o);
            }
        }
    }

    private synchronized void replace(GUID sessionId, Class<?> type, List<?> objects) throws Exception
    {
        login.check(sessionId);
        list(type).clear();
        if (objects != null)
        {
            list(type).addAll(objects);
        }
    }

    private synchronized void remove(GUID sessionId, List<?> objects) throws Exception
    {
        login.check(sessionId);
        for (Object o : objects == null ? List.of() : objects)
        {
            byte[] form = form(o);
            List<Object> stored = list(o.getClass());
            for (int i = 0; i < stored.size(); i++)
            {
                if (Arrays.equals(form(stored.get(i)), form))
                {
                    stored.remove(i);
                    break;
                }
            }
        }
    }

    private static byte[] form(Object o) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    /**
     * A text file in java.io.tmpdir: the title, the values given and the number of members.
     */
    private String report(GUID sessionId, String title, Map<String, String> parameter, Object... values) throws Exception
    {
        StringBuilder text = new StringBuilder(title + "\n");
        for (Object value : values)
        {
            text.append(value).append('\n');
        }
        if (parameter != null)
        {
            for (Map.Entry<String, String> entry : parameter.entrySet())
            {
                text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
            }
        }
        text.append("Mitglieder: ").append(all(sessionId, Mitglied.class).size()).append('\n');
        File file = File.createTempFile(title, ".txt");
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return file.getName();
    }

    /**
     * The keywords of the report that the caller fills in.
     */
    private List<String> keywords(GUID sessionId) throws Exception
    {
        login.check(sessionId);
        return new ArrayList<String>(List.of("TITEL"));
    }

    @Override
    public List<Mitglied> findMitglieder(GUID sessionId, Mitglied mitglied) throws Exception
    {
        return all(sessionId, Mitglied.class);
    }

    @Override
    public List<Mitglied> findMitglieder(GUID sessionId, Zielgruppe zielgruppe, int anzahlDienste) throws Exception
    {
        return all(sessionId, Mitglied.class);
    }

    @Override
    public List<Gruppe> getAllGruppe(GUID sessionId) throws Exception
    {
        return all(sessionId, Gruppe.class);
    }

    @Override
    public List<Funktion> getAllFunktion(GUID sessionId) throws Exception
    {
        return all(sessionId, Funktion.class);
    }

    @Override
    public List<Status> getAllStatus(GUID sessionId) throws Exception
    {
        return all(sessionId, Status.class);
    }

    @Override
    public List<BeitragsArt> getAllBeitragsArt(GUID sessionId) throws Exception
    {
        return all(sessionId, BeitragsArt.class);
    }

    @Override
    public void store(GUID sessionId, Mitglied mitglied, List<MitgliedsErweiterung> erweiterungen, FunctionHistoryEntry oldFhe, FunctionHistoryEntry newFhe) throws Exception
    {
        replace(sessionId, MitgliedsErweiterung.class, erweiterungen);
        add(sessionId, mitglied, newFhe);
    }

    @Override
    public List<MitgliedsErweiterung> getErweiterungen(GUID sessionId, Mitglied mitglied) throws Exception
    {
        return all(sessionId, MitgliedsErweiterung.class);
    }

    @Override
    public List<Lehrgang> getAllLehrgang(GUID sessionId) throws Exception
    {
        return all(sessionId, Lehrgang.class);
    }

    @Override
    public List<Dienstgrad> getAllDienstgrad(GUID sessionId) throws Exception
    {
        return all(sessionId, Dienstgrad.class);
    }

    @Override
    public void store(GUID sessionId, Geraet geraet, List<GeraeteErweiterung> erweiterungen) throws Exception
    {
        replace(sessionId, GeraeteErweiterung.class, erweiterungen);
        add(sessionId, geraet);
    }

    @Override
    public List<GeraeteErweiterung> getErweiterungen(GUID sessionId, Geraet geraet) throws Exception
    {
        return all(sessionId, GeraeteErweiterung.class);
    }

    @Override
    public List<Geraet> findGeraet(GUID sessionId, Geraet geraet) throws Exception
    {
        return all(sessionId, Geraet.class);
    }

    @Override
    public List<PruefungsTyp> getAllPruefungsTypen(GUID sessionId) throws Exception
    {
        return all(sessionId, PruefungsTyp.class);
    }

    @Override
    public void store(GUID sessionId, Pruefung pruefung) throws Exception
    {
        add(sessionId, pruefung);
    }

    @Override
    public List<DienstErweiterung> getErweiterungen(GUID sessionId, Dienst dienst) throws Exception
    {
        return all(sessionId, DienstErweiterung.class);
    }

    @Override
    public List<Dienstart> getAllDienstart(GUID sessionId) throws Exception
    {
        return all(sessionId, Dienstart.class);
    }

    @Override
    public List<Zielgruppe> getAllZielgruppe(GUID sessionId) throws Exception
    {
        return all(sessionId, Zielgruppe.class);
    }

    @Override
    public void store(GUID sessionId, Dienst dienst, List<DienstErweiterung> erweiterungen) throws Exception
    {
        replace(sessionId, DienstErweiterung.class, erweiterungen);
        add(sessionId, dienst);
    }

    @Override
    public List<Dienst> findDienste(GUID sessionId, Dienst dienst) throws Exception
    {
        return all(sessionId, Dienst.class);
    }

    @Override
    public Verein getVerein(GUID sessionId) throws Exception
    {
        return all(sessionId, Verein.class).get(0);
    }

    @Override
    public void store(GUID sessionId, Verein verein) throws Exception
    {
        replace(sessionId, Verein.class, List.of(verein));
    }

    @Override
    public List<Ehrung> getAllEhrung(GUID sessionId) throws Exception
    {
        return all(sessionId, Ehrung.class);
    }

    @Override
    public void store(GUID sessionId, List<Ehrung> deletedEhrungen, List<Ehrung> changedOrCreatedEhrungen) throws Exception
    {
        remove(sessionId, deletedEhrungen);
        add(sessionId, changedOrCreatedEhrungen == null ? new Object[0] : changedOrCreatedEhrungen.toArray());
    }

    @Override
    public void storeDienstgrade(GUID sessionId, List<Dienstgrad> deleted, List<Dienstgrad> changedOrCreated) throws Exception
    {
        remove(sessionId, deleted);
        add(sessionId, changedOrCreated == null ? new Object[0] : changedOrCreated.toArray());
    }

    @Override
    public void storeLehrgaenge(GUID sessionId, List<Lehrgang> deleted, List<Lehrgang> changedOrCreated) throws Exception
    {
        remove(sessionId, deleted);
        add(sessionId, changedOrCreated == null ? new Object[0] : changedOrCreated.toArray());
    }

    @Override
    public void store(GUID sessionId, Dienstart dienstart) throws Exception
    {
        add(sessionId, dienstart);
    }

    @Override
    public List<String> prepareDienstStatistik(GUID sessionId, Date vom, Date bis, Zielgruppe zielgruppe) throws Exception
    {
        return keywords(sessionId);
    }

    @Override
    public String createDienstStatistik(GUID sessionId, Date vom, Date bis, Zielgruppe zielgruppe, Map<String, String> parameter) throws Exception
    {
        return report(sessionId, "Dienststatistik", parameter, "Vom: " + vom, "Bis: " + bis, "Dienste: " + all(sessionId, Dienst.class).size());
    }

    @Override
    public List<String> prepareMitgliederStatistik(GUID sessionId, Date stichtag, Status reportableStatus) throws Exception
    {
        return keywords(sessionId);
    }

    @Override
    public String createMitgliederStatistik(GUID sessionId, Date stichtag, Status reportableStatus, Map<String, String> parameter) throws Exception
    {
        return report(sessionId, "Mitgliederstatistik", parameter, "Stichtag: " + stichtag);
    }

    @Override
    public String createGeburtstagsListe(GUID sessionId, Date stichtag, Map<String, String> parameter) throws Exception
    {
        return report(sessionId, "Geburtstagsliste", parameter, "Stichtag: " + stichtag);
    }

    @Override
    public void delete(GUID sessionId, Mitglied mitglied) throws Exception
    {
        remove(sessionId, List.of(mitglied));
    }
}
