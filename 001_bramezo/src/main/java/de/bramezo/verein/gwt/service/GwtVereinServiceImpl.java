/*
 * Forwards GWT client calls for club data to the back-end VereinsService. Every method follows the
 * same sequence: check the caller's session, obtain a fresh remote VereinsService proxy, call it
 * with the session id first and the client's arguments after, dispose of the proxy, and return
 * what the back end delivered. Three store methods (member, device and duty) demand the
 * write-member permission; all others use the plain session check. Exceptions inside that sequence
 * go to the inherited handleException with a context message. The session check sits outside the
 * try, so its failure reaches the caller directly.
 */
package de.bramezo.verein.gwt.service;

import de.bramezo.authentication.Session;
import de.bramezo.authentication.gwt.AbstractGwtServiceImpl;
import de.bramezo.log.Log;
import de.bramezo.remotecall.RemoteCall;
import de.bramezo.remotecall.ServiceUtilities;
import de.bramezo.util.RemoteException;
import de.bramezo.verein.Constants;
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
import de.bramezo.verein.gwt.GwtVereinService;
import de.bramezo.verein.lehrgang.Lehrgang;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.objects.Gruppe;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.rcp.VereinsService;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * checkSession and handleException, which every method here relies on, come from
 * AbstractGwtServiceImpl; this class adds no state of its own beyond the logger.
 */
public class GwtVereinServiceImpl extends AbstractGwtServiceImpl implements GwtVereinService
{
	private static final Log LOG = Log.getLogger(GwtVereinServiceImpl.class);

	public GwtVereinServiceImpl()
	{
	}

   /**
    * Deletes a member through the back end under the plain session check, with no specific
    * permission demanded.
    */
   @Override
   public void delete(Mitglied mitglied) throws RemoteException
   {
      // Kept before the try so that a rejected session is not turned into a logged back-end error
      // by handleException.
      Session session = checkSession();
      try
      {
         // A new proxy is requested per call and disposed right after the remote call returns, so
         // no proxy is shared between requests or methods.
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
         service.delete(session.getId(), mitglied);
         RemoteCall.dispose(service);
      }
      catch(Exception e)
      {
         handleException("Error while searching for Mitglieder", e);
      }
   }

   /**
    * Member search by target group and a month count; both values are passed through unchanged and
    * the back end's list is returned as is.
    */
   @Override
	public List<Mitglied> findMitglieder(Zielgruppe zielgruppe, int monate) throws RemoteException
	{
		Session session = checkSession();
		// Stays null if the remote call throws and handleException returns normally.
		List<Mitglied> mitglieder = null;
		try
		{
			VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
			mitglieder = service.findMitglieder(session.getId(), zielgruppe, monate);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for Mitglieder", e);
		}
		return mitglieder;
	}

	/**
	 * Query by example: the template member goes unchanged to the back end's template search, and
	 * its list comes back unchanged.
	 */
	@Override
	public List<Mitglied> findMitglieder(Mitglied template) throws RemoteException
	{
		Session session = checkSession();
      List<Mitglied> mitglieder = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			mitglieder = service.findMitglieder(session.getId(), template);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for Mitglieder", e);
		}
		return mitglieder;
	}

	/**
	 * Device search by template; same sequence as the member template search, with its own error
	 * message.
	 */
	@Override
	public List<Geraet> findGeraet(Geraet template) throws RemoteException
	{
		Session session = checkSession();
      List<Geraet> geraete = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			geraete = service.findGeraet(session.getId(), template);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for Ger\u00e4te", e);
		}
		return geraete;
	}

	/**
	 * Duty search by template; the back-end method it calls is named findDienste, in the plural.
	 */
	@Override
	public List<Dienst> findDienst(Dienst template) throws RemoteException
	{
		Session session = checkSession();
      List<Dienst> dienste = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			dienste = service.findDienste(session.getId(), template);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for Dienste", e);
		}
		return dienste;
	}

	/**
	 * Loads a member's extension records and hands them to the client as an array instead of the
	 * List the back end returns.
	 */
	@Override
	public MitgliedsErweiterung[] getErweiterungen(Mitglied mitglied) throws RemoteException
	{
		Session session = checkSession();
		List<MitgliedsErweiterung> erw = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			erw = service.getErweiterungen(session.getId(), mitglied);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for MitgliedErweiterungen", e);
		}
		// toArray with an array pre-sized to the list fills and returns that array, so a list of 3
		// extensions yields an array of length 3 in the same order.
		return erw.toArray(new MitgliedsErweiterung[erw.size()]);
	}

	/**
	 * Overload for duties; which getErweiterungen runs, here and on the back end, is chosen by the
	 * static type of the argument.
	 */
	@Override
	public DienstErweiterung[] getErweiterungen(Dienst dienst) throws RemoteException
	{
		Session session = checkSession();
		List<DienstErweiterung> erw = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			erw = service.getErweiterungen(session.getId(), dienst);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for DienstErweiterungen", e);
		}
		// Same list-to-array conversion as for members, sized to the back end's list.
		return erw.toArray(new DienstErweiterung[erw.size()]);
	}

	/**
	 * Overload for devices, resolved like the other two by the argument's static type.
	 */
	@Override
	public GeraeteErweiterung[] getErweiterungen(Geraet geraet) throws RemoteException
	{
		Session session = checkSession();
		List<GeraeteErweiterung> erw = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			erw = service.getErweiterungen(session.getId(), geraet);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for GeraeteErweiterungen", e);
		}
		return erw.toArray(new GeraeteErweiterung[erw.size()]);
	}

	/**
	 * Lookup lists such as groups, duty types, target groups, test types, functions, statuses,
	 * contribution types, courses, ranks and honours each take only the session id and return the
	 * back end's list unchanged.
	 */
	@Override
	public List<Gruppe> getAllGruppe() throws RemoteException
	{
		Session session = checkSession();
		List<Gruppe> gruppen = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			gruppen = service.getAllGruppe(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for Gruppe", e);
		}
		return gruppen;
	}

	@Override
	public List<Dienstart> getAllDienstart() throws RemoteException
	{
		Session session = checkSession();
		List<Dienstart> dienstarten = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			dienstarten = service.getAllDienstart(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for Dienstart", e);
		}
		return dienstarten;
	}

	@Override
	public List<Zielgruppe> getAllZielgruppe() throws RemoteException
	{
		Session session = checkSession();
		List<Zielgruppe> zielgruppen = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			zielgruppen = service.getAllZielgruppe(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for Zielgruppe", e);
		}
		return zielgruppen;
	}

	/**
	 * Returns the test types that Pruefung records refer to.
	 */
	@Override
	public List<PruefungsTyp> getAllPruefungsTypen() throws RemoteException
	{
		Session session = checkSession();
		List<PruefungsTyp> typen = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			typen = service.getAllPruefungsTypen(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for PruefungsTyp", e);
		}
		return typen;
	}

	/**
	 * Saves a single test record under the plain session check; nothing is returned to the client.
	 */
	@Override
	public void store(Pruefung pruefung) throws RemoteException
	{
		Session session = checkSession();
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			service.store(session.getId(), pruefung);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for PruefungsTyp", e);
		}
	}

	@Override
	public List<Funktion> getAllFunktion() throws RemoteException
	{
		Session session = checkSession();
		List<Funktion> funktionen = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			funktionen = service.getAllFunktion(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for Funktion", e);
		}
		return funktionen;
	}

	@Override
	public List<Status> getAllStatus() throws RemoteException
	{
		Session session = checkSession();
		List<Status> status = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			status = service.getAllStatus(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while searching for Status", e);
		}
		return status;
	}

	
	/**
	 * Contribution types come from the banking package but are fetched through the same
	 * VereinsService.
	 */
	@Override
	public List<BeitragsArt> getAllBeitragsArt() throws RemoteException
	{
		Session session = checkSession();
		List<BeitragsArt> beitragsarten = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			beitragsarten = service.getAllBeitragsArt(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while loading Beitragsarten", e);
		}
		return beitragsarten;
	}

	@Override
	public List<Lehrgang> getAllLehrgang() throws RemoteException
	{
		Session session = checkSession();
		List<Lehrgang> lehrgaenge = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
 			lehrgaenge = service.getAllLehrgang(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while loading Lehrgang", e);
		}
		return lehrgaenge;
	}

	@Override
	public List<Dienstgrad> getAllDienstgrad() throws RemoteException
	{
		Session session = checkSession();
		List<Dienstgrad> dienstgrade = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			dienstgrade = service.getAllDienstgrad(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while loading Dienstgrad", e);
		}
		return dienstgrade;
	}

	@Override
	public List<Ehrung> getAllEhrung() throws RemoteException
	{
		Session session = checkSession();
		List<Ehrung> ehrungen = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			ehrungen = service.getAllEhrung(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while loading Ehrung", e);
		}
		return ehrungen;
	}

	/**
	 * Wraps the single course in an immutable one-element list and passes it to storeLehrgaenge
	 * with null as the first list argument.
	 */
	@Override
	public void store(Lehrgang lehrgang) throws RemoteException
	{
		Session session = checkSession();
		try
		{
  			VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			service.storeLehrgaenge(session.getId(), null, java.util.Collections.singletonList(lehrgang));
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while storing Lehrgang", e);
		}
	}

	/**
	 * Saves one duty type under the plain session check.
	 */
	@Override
	public void store(Dienstart dienstart) throws RemoteException
	{
		Session session = checkSession();
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			service.store(session.getId(), dienstart);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while storing Dienstart", e);
		}
	}

	/**
	 * Needs the write-member permission; the member, its extension list and two function history
	 * entries reach the back end in one call.
	 */
	@Override
	public void store(Mitglied mitglied, List<MitgliedsErweiterung> list, FunctionHistoryEntry entry1,
			FunctionHistoryEntry entry2) throws RemoteException
	{
		// checkSession with a permission constant replaces the plain check used by the read
		// methods.
		Session session = checkSession(Constants.WRITE_MITGLIED_PERMISSION);
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			service.store(session.getId(), mitglied, list, entry1, entry2);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while saving Mitglied", e);
		}
	}

	/**
	 * Saves a device together with its extension list; guarded by the same write-member permission
	 * as member saves.
	 */
	@Override
	public void store(Geraet geraet, List<GeraeteErweiterung> list) throws RemoteException
	{
		Session session = checkSession(Constants.WRITE_MITGLIED_PERMISSION);
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			service.store(session.getId(), geraet, list);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while saving Geraet", e);
		}
	}

	/**
	 * Saves a duty with its extension list, also under the write-member permission.
	 */
	@Override
	public void store(Dienst dienst, List<DienstErweiterung> list) throws RemoteException
	{
		Session session = checkSession(Constants.WRITE_MITGLIED_PERMISSION);
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			service.store(session.getId(), dienst, list);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while saving Dienst", e);
		}
	}

	/**
	 * Saves the club record itself under the plain session check.
	 */
	@Override
	public void store(Verein verein) throws RemoteException
	{
		Session session = checkSession();
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			service.store(session.getId(), verein);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while saving Verein", e);
		}
	}

	/**
	 * Returns the club record, or null if the call fails and handleException returns normally.
	 */
	@Override
	public Verein getVerein() throws RemoteException
	{
		Session session = checkSession();
		Verein verein = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			verein = service.getVerein(session.getId());
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while loading Verein", e);
		}
		return verein;
	}

	/**
	 * Sends new or changed honours and removed honours together in one back-end call.
	 */
	@Override
	public void store(List<Ehrung> newOrChanged, List<Ehrung> removed) throws RemoteException
	{
		Session session = checkSession();
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			service.store(session.getId(), newOrChanged, removed);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while saving Ehrungen", e);
		}
	}

	/**
	 * Same two-list pattern as for honours, applied to ranks.
	 */
	@Override
	public void storeDienstgrade(List<Dienstgrad> newOrChanged, List<Dienstgrad> removed) throws RemoteException
	{
		Session session = checkSession();
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			service.storeDienstgrade(session.getId(), newOrChanged, removed);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while saving Dienstgrade", e);
		}
	}

	/**
	 * Same two-list pattern for courses; store(Lehrgang) above also calls this back-end method.
	 */
	@Override
	public void storeLehrgaenge(List<Lehrgang> newOrChanged, List<Lehrgang> removed) throws RemoteException
	{
		Session session = checkSession();
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			service.storeLehrgaenge(session.getId(), newOrChanged, removed);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while saving Dienstgrade", e);
		}
	}

	/**
	 * Takes the same period and target group as createDienstStatistik; the back end answers with a
	 * list of strings held here as unknownKeywords.
	 */
	@Override
	public List<String> prepareDienstStatistik(Date start, Date ende, Zielgruppe zielgruppe) throws RemoteException
	{
		Session session = checkSession();
		List<String> unknownKeywords = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			unknownKeywords = service.prepareDienstStatistik(session.getId(), start, ende, zielgruppe);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while preparing DienstStatistik", e);
		}
		return unknownKeywords;
	}

	/**
	 * Adds a keyword map to the prepare step's arguments and returns the single String the back
	 * end produces.
	 */
	@Override
	public String createDienstStatistik(Date start, Date ende, Zielgruppe zielgruppe, Map<String, String> keywords) throws RemoteException
	{
		Session session = checkSession();
		String file = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			file = service.createDienstStatistik(session.getId(), start, ende, zielgruppe, keywords);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while preparing DienstStatistik", e);
		}
		return file;
	}

	/**
	 * Birthday list for a reference date plus a keyword map; returns the back end's String result.
	 */
	@Override
	public String createGeburtstagsListe(Date stichtag, Map<String, String> keywords) throws RemoteException
	{
		Session session = checkSession();
		String file = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			file = service.createGeburtstagsListe(session.getId(), stichtag, keywords);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while preparing Geburtstagsliste", e);
		}
		return file;
	}

	/**
	 * Member statistics counterpart of prepareDienstStatistik, keyed by a reference date and a
	 * status instead of a period and target group.
	 */
	@Override
	public List<String> prepareMitgliederStatistik(Date stichtag, Status status) throws RemoteException
	{
		Session session = checkSession();
		List<String> unknownKeywords = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			unknownKeywords = service.prepareMitgliederStatistik(session.getId(), stichtag, status);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while preparing Mitglieder Statistik", e);
		}
		return unknownKeywords;
	}

	/**
	 * Takes the same date and status as prepareMitgliederStatistik plus a keyword map, and returns
	 * the back end's String result.
	 */
	@Override
	public String createMitgliederStatistik(Date stichtag, Status status, Map<String, String> keywords) throws RemoteException
	{
		Session session = checkSession();
		String file = null;
		try
		{
         VereinsService service = ServiceUtilities.getRemoteInstance(VereinsService.class);
  			file = service.createMitgliederStatistik(session.getId(), stichtag, status, keywords);
			RemoteCall.dispose(service);
		}
		catch(Exception e)
		{
			handleException("Error while preparing Mitglieder Statistik", e);
		}
		return file;
	}

}
