/*
 * Exercises TvOnResel end to end through its Swing interface. Pages for the program are served
 * from the shared pages map by an HTTP server started once per class, and each test builds a fresh
 * folder with a jar, a shell-script VLC and a config.txt. Instances are built on the event thread
 * through lancer or demarrer, and components are found by walking the showing windows. Actions are
 * clicked or answered from the test thread, and results are polled with attendre, mostly against
 * the lines the fake VLC appends to vlc.log. The @After method stops every program, playback and
 * recording of each instance and disposes all windows.
 */
import static java.util.Calendar.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.*;
import javax.swing.*;
import org.junit.*;
import com.sun.net.httpserver.HttpServer;

// Tests des taches du programme : chaque test lance TvOnResel dans un dossier temporaire qui tient lieu de dossier du
// jar, avec un faux VLC (script qui note ses arguments et ecrit dans le fichier dst=) et un serveur HTTP local.
public class TvOnReselTest {
	/**
	 * Captured when the class loads, before lancer overwrites java.class.path, so that sortie()
	 * can start a child JVM with the real classpath.
	 */
	static final String CP = System.getProperty("java.class.path");
	/**
	 * The two-channel playlist served by default and expected back in listeChaines.m3u.
	 */
	static final String LISTE = "#EXTM3U\n#EXTINF:0,Chaine Un\nudp://@127.0.0.1:5001\n#EXTINF:0,Chaine Deux\nudp://@127.0.0.1:5002\n";
	static final String UN = "udp://@127.0.0.1:5001";
	/**
	 * Maps a request path to its body; concurrent because the server thread reads it while tests
	 * change it.
	 */
	static final Map<String, String> pages = new ConcurrentHashMap<>();
	static String url;
	File d, enr;
	TvOnResel t;
	/**
	 * A Vector because instances are added on the event thread and read from the test thread.
	 */
	List<TvOnResel> lances = new Vector<>();

	@BeforeClass
	public static void serveur() throws IOException {
		// Port 0 lets the system pick a free port, which url then records.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", e -> {
			String p = pages.get(e.getRequestURI().getPath());
			// /coupe.jar annonce plus d'octets qu'il n'en envoie : un telechargement coupe en route
			e.sendResponseHeaders(p == null ? 404 : 200, p == null ? -1 : p.length() + (e.getRequestURI().getPath().equals("/coupe.jar") ? 100 : 0));
			if (p != null) {
				// ISO-8859-1 gives one byte per char, so the bytes written match p.length().
				e.getResponseBody().write(p.getBytes("ISO-8859-1"));
			}
			e.close();
		});
		s.start();
		url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
	}

	@Before
	public void preparer() throws IOException {
		// The canonical path is used because expected strings such as d + "/enregistrements" are
		// built from d.
		d = Files.createTempDirectory("tv").toFile().getCanonicalFile();
		enr = new File(d, "enr");
		enr.mkdir();
		pages.clear();
		pages.put("/liste.m3u", LISTE);
		pages.put("/infos.txt", "version : 0.32a");
		// The content "ANCIEN" lets the update tests tell whether the jar was replaced.
		ecrire("TvOnResel.jar", "ANCIEN");
		// The script logs all its arguments as one line and takes the text after dst=, dropping
		// its last char, the closing brace. On TERM it logs "fin" and exits. Otherwise it loops
		// 600 times at 0.2 s, about 120 s, appending to that file unless d/muet exists.
		ecrire("vlc", "#!/bin/sh\nD=" + d + "\necho \"$*\" >> $D/vlc.log\nf=\nfor a; do case \"$a\" in *dst=*) f=${a#*dst=}; f=${f%?};; esac; done\n"
				+ "trap 'echo fin >> '$D'/vlc.log; exit' TERM\ni=0\nwhile [ $i -lt 600 ]; do [ -z \"$f\" ] || [ -e $D/muet ] || echo x >> \"$f\"; i=$((i+1)); sleep 0.2; done\n");
		new File(d, "vlc").setExecutable(true);
		// premierDemarrage = 0 avoids the welcome dialog, and tempsInterVerif is 1. The unknown
		// key "autre" with a trailing comment checks that rewriting the config keeps foreign
		// lines.
		ecrire("config.txt", "# reglages des tests\npremierDemarrage = 0\ntempsInterVerif = 1\nchmVlc = " + d + "/vlc\nchmEnregistrements = " + enr
				+ "\nurlListeChaines = " + url + "liste.m3u\nurlInfosMaj = " + url + "infos.txt\nautre = garde # note\n");
	}

	@After
	public void arreter() throws Exception {
		// Cleanup runs on the event thread over array snapshots. A failing supprimer is ignored so
		// the remaining programs, playback and recordings are still stopped.
		for (TvOnResel x : lances) {
			edt(() -> {
				for (Object p : x.listeProgrammes.toArray()) {
					try {
						((TvOnResel.Programmation) p).supprimer();
					} catch (Exception e) {
					}
				}
				x.lectureEnCours.arreter();
				for (Object e : x.enrEnCours.toArray()) {
					((TvOnResel.EnrEnCours) e).arreter();
				}
				if (x.timerSurvEnr != null) {
					x.timerSurvEnr.stop();
				}
			});
		}
		// Leftover dialogs are disposed too, so trouver in the next test cannot find stale
		// components.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	void ecrire(String nom, String texte) throws IOException {
		Files.write(new File(d, nom).toPath(), texte.getBytes());
	}

	String lire(String nom) {
		try {
			return new String(Files.readAllBytes(new File(d, nom).toPath()));
		} catch (IOException e) {
			return "";
		}
	}

	List<String> lignes() {
		// A missing log reads as "", which gives a one-element list holding the empty string.
		return Arrays.asList(lire("vlc.log").split("\n"));
	}

	/**
	 * Matches a whole log line exactly, not a substring, and gives up after 10 s.
	 */
	void attendreLog(String ligne) throws Exception {
		attendre(ligne, () -> lignes().contains(ligne), 10);
	}

	String enregistre(String adresse, String fichier) {
		// The dst path ends with '}' inside the argument, which is why the fake VLC strips one
		// char to get the file name.
		return adresse + " --sout=#standard{access=file,mux=ts,dst=" + enr + "/" + fichier + "} --intf=dummy --quiet";
	}

	void lancer() {
		// Pointing java.class.path at the temp jar is what makes d stand for the jar folder.
		System.setProperty("java.class.path", d + "/TvOnResel.jar");
		// Returns at once, so a test can answer a modal dialog raised while the instance is being
		// built.
		EventQueue.invokeLater(() -> lances.add(new TvOnResel()));
	}

	TvOnResel demarrer() throws Exception {
		// The index n is taken first, so a second instance started in the same test is the one
		// returned.
		int n = lances.size();
		lancer();
		attendre("demarrage", () -> lances.size() > n, 10);
		return lances.get(n);
	}

	static void edt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	static void clic(AbstractButton b) throws Exception {
		// invokeLater keeps a modal dialog opened by the click from blocking the test thread. The
		// empty invokeAndWait then waits until the click event has been handled.
		EventQueue.invokeLater(b::doClick);
		edt(() -> {});
	}

	/**
	 * Checks the condition before the deadline, so a condition already true passes at once.
	 * Otherwise it polls every 100 ms and fails with the message quoi.
	 */
	static void attendre(String quoi, BooleanSupplier condition, int secondes) throws InterruptedException {
		long fin = System.currentTimeMillis() + secondes * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue(quoi, System.currentTimeMillis() < fin);
			Thread.sleep(100);
		}
	}

	/**
	 * Depth-first search in component order, returning the first component of type c that passes
	 * p, or null.
	 */
	static <T> T chercher(Component x, Class<T> c, Predicate<T> p) {
		if (c.isInstance(x) && p.test(c.cast(x))) {
			return c.cast(x);
		}
		for (Component y : x instanceof Container ? ((Container) x).getComponents() : new Component[0]) {
			T r = chercher(y, c, p);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Only showing windows are searched. Adding to r returns true, which ends the wait, and the
	 * first component found is returned.
	 */
	static <T> T trouver(Class<T> c) throws Exception {
		List<T> r = new ArrayList<>();
		attendre(c.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				T x = w.isShowing() ? chercher(w, c, y -> true) : null;
				if (x != null) {
					return r.add(x);
				}
			}
			return false;
		}, 10);
		return r.get(0);
	}

	static JButton bouton(Container c, String texte) {
		return chercher(c, JButton.class, b -> b.getText().equals(texte));
	}

	/**
	 * Returns "title : message". setValue answers the option pane as the chosen button would, and
	 * the extra empty call lets the events that follow the answer run.
	 */
	static String dialogue(int reponse) throws Exception {
		JOptionPane p = trouver(JOptionPane.class);
		String s = ((Dialog) SwingUtilities.getWindowAncestor(p)).getTitle() + " : " + p.getMessage();
		edt(() -> p.setValue(reponse));
		edt(() -> {});
		return s;
	}

	/**
	 * approveSelection acts as if the approve button were pressed on the chosen file.
	 */
	static void choisir(File f) throws Exception {
		JFileChooser c = trouver(JFileChooser.class);
		edt(() -> {
			c.setSelectedFile(f);
			c.approveSelection();
		});
		edt(() -> {});
	}

	static String texte(JList l, int i) throws Exception {
		String[] r = new String[1];
		edt(() -> {
			// Renders the row unselected and unfocused; rows come back as a JLabel or a JTextArea
			// depending on the list.
			Component c = l.getCellRenderer().getListCellRendererComponent(l, l.getModel().getElementAt(i), i, false, false);
			r[0] = c instanceof JLabel ? ((JLabel) c).getText() : ((JTextArea) c).getText();
		});
		return r[0];
	}

	static List<String> textes(JList l) throws Exception {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getModel().getSize(); i++) {
			r.add(texte(l, i));
		}
		return r;
	}

	static String nomFichier(String chaine) {
		Calendar c = getInstance();
		// Builds the expected name with unpadded fields, as Calendar gives them, and month + 1
		// because Calendar months start at 0.
		return chaine + "-" + c.get(DATE) + "-" + (c.get(MONTH) + 1) + "-" + c.get(YEAR) + "-" + c.get(HOUR_OF_DAY) + "h" + c.get(MINUTE);
	}

	TvOnResel.EnrEnCours enregistrer() throws Exception {
		clic(t.enregistrer);
		// The new recording is the last element; the wait lasts until its VLC process is running.
		TvOnResel.EnrEnCours e = (TvOnResel.EnrEnCours) t.enrEnCours.lastElement();
		attendre("VLC enregistre", () -> e.processus.enCours, 10);
		return e;
	}

	/**
	 * Seconds are zeroed because the form can only express an hour and a minute.
	 */
	static Calendar dansMinutes(int n) {
		Calendar c = getInstance();
		c.add(MINUTE, n);
		c.set(SECOND, 0);
		c.set(MILLISECOND, 0);
		return c;
	}

	/**
	 * Only the name and the end time are filled in; the start fields keep the form's defaults.
	 */
	static void heureFin(TvOnResel.FenetreProgrammation f, String nom, Calendar fin) throws Exception {
		edt(() -> {
			f.nom.setText(nom);
			f.heureFin.setText("" + fin.get(HOUR_OF_DAY));
			f.minuteFin.setText("" + fin.get(MINUTE));
		});
	}

	@Test
	public void premierDemarrage() throws Exception {
		// This config has no premierDemarrage and no paths, so the welcome dialog appears and a
		// default recordings folder must be created and saved.
		ecrire("config.txt", "urlListeChaines = " + url + "liste.m3u\nurlInfosMaj = " + url + "infos.txt\n");
		lancer();
		// The welcome dialog is answered before the test waits for the instance to be added.
		assertEquals("Bienvenue : C'est la premiere fois que vous demarrez TvOnResel.\nCommencez par verifier dans la configuration le chemin vers VLC !", dialogue(0));
		attendre("demarrage", () -> lances.size() > 0, 10);
		t = lances.get(0);
		List<String> onglets = new ArrayList<>();
		for (int i = 0; i < t.onglets.getTabCount(); i++) {
			onglets.add(t.onglets.getTitleAt(i));
		}
		assertEquals(Arrays.asList("Principal", "Enregistrements", "Programmations", "Fichiers", "Configuration"), onglets);
		assertTrue(new File(d, "enregistrements").isDirectory());
		List<String> config = Arrays.asList(lire("config.txt").split("\n"));
		assertTrue(config.toString(), config.contains("premierDemarrage = 0") && config.contains("chmEnregistrements = " + d + "/enregistrements"));
	}

	@Test
	public void listeDesChaines() throws Exception {
		t = demarrer();
		assertEquals(Arrays.asList("Chaine Un", "Chaine Deux"), textes(t.listeAff));
		assertEquals(LISTE, lire("listeChaines.m3u"));
		// The playlist must be saved next to the jar, not in the working directory.
		assertFalse(new File("listeChaines.m3u").exists());
		pages.put("/liste.m3u", LISTE + "#EXTINF:0,Chaine Trois\nudp://@127.0.0.1:5003\n");
		clic(t.majListeChaines);
		assertEquals(Arrays.asList("Chaine Un", "Chaine Deux", "Chaine Trois"), textes(t.listeAff));
		// Mapping row 2 to a point and back checks that the third row is laid out.
		assertEquals(2, t.listeAff.locationToIndex(t.listeAff.indexToLocation(2)));
		assertEquals(0, t.listeAff.getSelectedIndex());
		assertTrue(lire("listeChaines.m3u").contains("Chaine Trois"));
		// With no pages every request gets a 404, and the list must keep its three channels from
		// the saved file.
		pages.clear();
		clic(t.majListeChaines);
		assertEquals(3, t.listeAff.getModel().getSize());
		assertTrue(lire("listeChaines.m3u").contains("Chaine Trois"));
	}

	@Test
	public void listeDesChainesRedirigee() throws Exception {
		// A REDIRECTION body must make the program fetch the new address and save it as
		// urlListeChaines.
		pages.put("/liste.m3u", "REDIRECTION : " + url + "nouvelle.m3u");
		pages.put("/nouvelle.m3u", "#EXTINF:0,Autre\nudp://@127.0.0.1:5009\n");
		t = demarrer();
		assertEquals(Arrays.asList("Autre"), textes(t.listeAff));
		assertTrue(Arrays.asList(lire("config.txt").split("\n")).contains("urlListeChaines = " + url + "nouvelle.m3u"));
	}

	@Test
	public void lectureDuFichierDesChaines() throws Exception {
		// Covers CRLF endings, spaces around fields, an entry with duration -1 that must be
		// dropped, a blank line and no final newline. pages is cleared so only this file can
		// supply the list.
		ecrire("listeChaines.m3u", "#EXTM3U\r\n#EXTINF:-1,Ignoree\r\nudp://x\r\n #EXTINF : 0 , Chaine Un \r\n udp://@127.0.0.1:5001 \r\n\r\n#EXTINF:0,Chaine Deux\nudp://@127.0.0.1:5002");
		pages.clear();
		t = demarrer();
		assertEquals(Arrays.asList("Chaine Un", "Chaine Deux"), textes(t.listeAff));
		assertEquals("udp://@127.0.0.1:5002", ((TvOnResel.Chaine) t.listeChaines.get(1)).adresse);
	}

	@Test
	public void regarderUneChaine() throws Exception {
		t = demarrer();
		// regarder is first clicked with nothing selected, then again with the first channel
		// selected.
		edt(t.listeAff::clearSelection);
		clic(t.regarder);
		edt(() -> t.listeAff.setSelectedIndex(0));
		clic(t.regarder);
		attendreLog(UN + " --quiet");
		assertEquals("En cours : Chaine Un", t.labelEnCours.getText());
		assertEquals("Arreter la lecture", t.regarder.getText());
		attendre("VLC lance", () -> t.lectureEnCours.processus.enCours, 10);
		clic(t.regarder);
		attendreLog("fin");
		assertEquals("Regarder la chaine", t.regarder.getText());
		edt(() -> {
			t.listeAff.setSelectedIndex(1);
			// A MOUSE_CLICKED event with clickCount 2 on row 1 must start that channel.
			t.listeAff.dispatchEvent(new MouseEvent(t.listeAff, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
		});
		attendreLog("udp://@127.0.0.1:5002 --quiet");
		assertEquals("En cours : Chaine Deux", t.labelEnCours.getText());
	}

	@Test
	public void enregistrerUneChaine() throws Exception {
		t = demarrer();
		String avant = nomFichier("ChaineUn") + ".mpeg";
		TvOnResel.EnrEnCours e = enregistrer();
		String fichier = e.nomFichier;
		// The minute may change between avant and the recording, so either expected name is
		// accepted.
		assertTrue(fichier, fichier.equals(avant) || fichier.equals(nomFichier("ChaineUn") + ".mpeg"));
		attendreLog(enregistre(UN, fichier));
		attendre("fichier ecrit", () -> new File(enr, fichier).length() > 0, 10);
		assertEquals(1, t.listeAffEnr.getModel().getSize());
		assertTrue(texte(t.listeAffEnr, 0).contains("Chaine : Chaine Un\n"));
		assertTrue(texte(t.listeAffEnr, 0).contains("Fichier : " + fichier + "\n"));
	}

	@Test
	public void lireEtArreterUnEnregistrement() throws Exception {
		t = demarrer();
		TvOnResel.EnrEnCours e = enregistrer();
		clic(t.lireEnr);
		attendreLog(enr + "/" + e.nomFichier + " --quiet");
		assertEquals("En cours : " + e.nomFichier, t.labelEnCours.getText());
		clic(t.arrEnr);
		attendreLog("fin");
		assertFalse(e.enCours);
		assertEquals(0, t.listeAffEnr.getModel().getSize());
	}

	@Test
	public void repriseDunEnregistrementQuiNeGrossitPlus() throws Exception {
		t = demarrer();
		TvOnResel.EnrEnCours e = enregistrer();
		// After 3 s of growth no restart may have happened. Creating muet then stops the file from
		// growing, which must bring restarts named reprise1_ and reprise2_.
		Thread.sleep(3000);
		assertEquals(0, e.nbrReprises);
		ecrire("muet", "");
		attendreLog(enregistre(UN, "reprise2_" + e.nomFichier));
		assertTrue(lignes().contains(enregistre(UN, "reprise1_" + e.nomFichier)));
	}

	@Test
	public void programmerLaFin() throws Exception {
		// Waiting until the second is below 45 leaves at least 15 s before the next whole minute
		// chosen by dansMinutes(1). For example, at 10:00:50 the end would be 10:01:00, only 10 s
		// away.
		attendre("debut de minute", () -> getInstance().get(SECOND) < 45, 20);
		t = demarrer();
		TvOnResel.EnrEnCours e = enregistrer();
		clic(t.progFinEnr);
		TvOnResel.FenetreProgrammation f = trouver(TvOnResel.FenetreProgrammation.class);
		Calendar fin = dansMinutes(1);
		heureFin(f, "finTest", fin);
		clic(bouton(f, "Valider"));
		assertTrue(texte(t.listeAffEnr, 0).contains("Programme par finTest"));
		// Stopping by hand is disabled once an end is programmed.
		assertFalse(t.arrEnr.isEnabled());
		// 75 s covers up to a minute until the programmed end plus a margin.
		attendre("fin programmee", () -> !e.enCours, 75);
		// The recording must not stop before the programmed minute.
		assertFalse(new Date().before(fin.getTime()));
		attendreLog("fin");
	}

	@Test
	public void programmerDesEnregistrements() throws Exception {
		attendre("debut de minute", () -> getInstance().get(SECOND) < 45, 20);
		t = demarrer();
		edt(() -> t.listeAff.setSelectedIndex(1));
		clic(t.programmer);
		TvOnResel.FenetreProgrammation f = trouver(TvOnResel.FenetreProgrammation.class);
		assertEquals(1, f.chaine.getSelectedIndex());
		Calendar fin = dansMinutes(1);
		heureFin(f, "ponctuel", fin);
		String avant = nomFichier("ChaineDeux") + "-ponctuel.mpeg";
		clic(bouton(f, "Valider"));
		// With the default start the recording begins at once, and the programme's thread must
		// have finished after launching it.
		attendre("ponctuel lance", () -> t.enrEnCours.size() == 1 && !((Thread) t.listeProgrammes.get(0)).isAlive(), 10);
		String fichier = ((TvOnResel.EnrEnCours) t.enrEnCours.get(0)).nomFichier;
		assertTrue(fichier, fichier.equals(avant) || fichier.equals(nomFichier("ChaineDeux") + "-ponctuel.mpeg"));
		attendreLog(enregistre("udp://@127.0.0.1:5002", fichier));

		clic(t.nouvProg);
		TvOnResel.FenetreProgrammation g = trouver(TvOnResel.FenetreProgrammation.class);
		heureFin(g, "hebdo", dansMinutes(2));
		edt(() -> g.btnRep.setSelected(true));
		clic(bouton(g, "Valider"));
		TvOnResel.Programmation hebdo = (TvOnResel.Programmation) t.listeProgrammes.get(1);
		attendre("hebdo lance", () -> t.enrEnCours.size() == 2 && !hebdo.isAlive(), 10);
		edt(() -> t.listeAffProg.setSelectedIndex(1));
		// Stopping the weekly programme ends its current recording but keeps it listed, neither
		// running nor finished.
		clic(t.arretEnrProg);
		assertFalse(hebdo.enCours || hebdo.fini);
		assertEquals(1, t.enrEnCours.size());
		assertTrue(texte(t.listeAffProg, 1).startsWith("Programmation : hebdo\nTous les "));
		edt(() -> t.listeAffProg.setSelectedIndex(1));
		// Deleting the weekly programme leaves only the one-off programme.
		clic(t.supprProg);
		assertEquals(1, t.listeProgrammes.size());
		// When its end arrives, the one-off programme must leave both the programme list and the
		// recording list.
		attendre("fin du ponctuel", () -> t.listeProgrammes.isEmpty() && t.enrEnCours.isEmpty(), 75);
		assertFalse(new Date().before(fin.getTime()));
	}

	@Test
	public void formulaireRefuseLesErreurs() throws Exception {
		t = demarrer();
		clic(t.nouvProg);
		TvOnResel.FenetreProgrammation f = trouver(TvOnResel.FenetreProgrammation.class);
		// Each value is invalid for its field: hour 24, month 13, day 0, and a minute that is not
		// a number. The year is set to next year so that the other fields stay valid.
		JTextField[] champs = { f.heureDep, f.mois, f.jour, f.minuteFin };
		String[] valeurs = { "24", "13", "0", "abc" };
		edt(() -> f.annee.setText("" + (getInstance().get(YEAR) + 1)));
		for (int i = 0; i < champs.length; i++) {
			JTextField c = champs[i];
			String ancien = c.getText(), valeur = valeurs[i];
			edt(() -> c.setText(valeur));
			clic(bouton(f, "Valider"));
			assertEquals("Format incorrect : Il y a une erreur dans votre programmation.", dialogue(0));
			// The field is restored so that each Valider fails on one field only.
			edt(() -> c.setText(ancien));
		}
		assertTrue(t.listeProgrammes.isEmpty());
	}

	@Test
	public void programmationsGardees() throws Exception {
		t = demarrer();
		clic(t.nouvProg);
		TvOnResel.FenetreProgrammation f = trouver(TvOnResel.FenetreProgrammation.class);
		JCheckBox[] jours = { f.dimanche, f.lundi, f.mardi, f.mercredi, f.jeudi, f.vendredi, f.samedi };
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the array order.
		// jours[auj - 1] is today and jours[auj % 7] is tomorrow, so Saturday (7) gives index 0,
		// Sunday.
		int auj = getInstance().get(DAY_OF_WEEK);
		edt(() -> {
			f.nom.setText("demain");
			f.btnRep.setSelected(true);
			jours[auj - 1].setSelected(false);
			jours[auj % 7].setSelected(true);
			f.heureDep.setText("20");
			f.minuteDep.setText("30");
			f.heureFin.setText("21");
			f.minuteFin.setText("45");
		});
		clic(bouton(f, "Valider"));
		// enregistrerProg is called directly so that programmations.xml exists without quitting.
		edt(t::enregistrerProg);
		assertTrue(lire("programmations.xml").contains("<jour>" + jours[auj % 7].getText() + "</jour>"));
		TvOnResel u = demarrer();
		assertEquals(1, u.listeProgrammes.size());
		assertEquals("Programmation : demain\nTous les " + jours[auj % 7].getText() + "\nDe 20:30 a 21:45\nEn attente\n", texte(u.listeAffProg, 0));
	}

	@Test
	public void programmationEcriteEtRelue() throws Exception {
		t = demarrer();
		// The end 1:30 comes before the start 21:5, so the end falls on the next day. Month 0 is
		// read as a Calendar month index, as the momentFin check shows.
		String ponctuel = "<programmation>\n\t<nom>soir</nom>\n\t<adresseChaine>udp://@127.0.0.1:5002</adresseChaine>\n\t<heureDep>21:5</heureDep>\n\t<heureFin>1:30</heureFin>\n\t<date>3/0/2030</date>\n</programmation>";
		String hebdo = "<programmation>\n\t<nom>matin</nom>\n\t<adresseChaine>udp://@127.0.0.1:5001</adresseChaine>\n\t<heureDep>6:0</heureDep>\n\t<heureFin>7:15</heureFin>\n\t<jour>lundi</jour>\n\t<jour>dimanche</jour>\n</programmation>";
		TvOnResel.Programmation vide = t.new Programmation();
		TvOnResel.Programmation p = vide.progDeTexte(ponctuel), h = vide.progDeTexte(hebdo);
		t.listeProgrammes.add(p);
		t.listeProgrammes.add(h);
		assertEquals(ponctuel, p.repTexte());
		assertEquals(hebdo, h.repTexte());
		// Compared in whole seconds so that leftover milliseconds are ignored.
		assertEquals(new GregorianCalendar(2030, 0, 4, 1, 30).getTimeInMillis() / 1000, p.momentFin.getTimeInMillis() / 1000);
		// A channel address absent from the list, or an unknown day name, must make progDeTexte
		// return null.
		assertNull(vide.progDeTexte(ponctuel.replace("5002", "5009")));
		assertNull(vide.progDeTexte(hebdo.replaceAll("<jour>\\w+</jour>", "<jour>lundy</jour>")));
	}

	/**
	 * Compares year, day of year and hour:minute with today shifted by dans days.
	 */
	static void assertJour(int dans, int heure, int minute, Calendar c) {
		Calendar a = getInstance();
		a.add(DATE, dans);
		assertEquals(a.get(YEAR) + "/" + a.get(DAY_OF_YEAR) + " " + heure + ":" + minute, c.get(YEAR) + "/" + c.get(DAY_OF_YEAR) + " " + c.get(HOUR_OF_DAY) + ":" + c.get(MINUTE));
	}

	@Test
	public void prochainPassageHebdomadaire() throws Exception {
		t = demarrer();
		int auj = getInstance().get(DAY_OF_WEEK);
		TvOnResel.Programmation p = t.new Programmation();
		// Repeats on today only, with start 0:00 and end 23:59.
		p.jours = new Vector(Arrays.asList(auj));
		p.heureFin = 23;
		p.minuteFin = 59;
		p.preparerProgRep(true);
		assertJour(0, 0, 0, p.momentDep);
		p.preparerProgRep(false);
		assertJour(7, 0, 0, p.momentDep);
		// A start at 23:59 with an end at 0:30 must put the end on the next day.
		p.heureDep = 23;
		p.minuteDep = 59;
		p.heureFin = 0;
		p.minuteFin = 30;
		p.preparerProgRep(false);
		assertJour(0, 23, 59, p.momentDep);
		assertJour(1, 0, 30, p.momentFin);
		// For auj = 7 (Saturday) the days are 3 (Tuesday) and 1 (Sunday). auj % 7 + 1 is always
		// tomorrow, so the start must be tomorrow at 23:59.
		p.jours = new Vector(Arrays.asList((auj + 2) % 7 + 1, auj % 7 + 1));
		p.preparerProgRep(false);
		assertJour(1, 23, 59, p.momentDep);
	}

	@Test
	public void fichiersEnregistres() throws Exception {
		// 2,500,000 bytes must be shown as "2 Mo" and the empty file as "0 Mo"; the subfolder must
		// not be listed.
		Files.write(new File(enr, "a.mpeg").toPath(), new byte[2500000]);
		new File(enr, "b.mpeg").createNewFile();
		new File(enr, "dossier").mkdir();
		t = demarrer();
		List<String> fichiers = textes(t.listeAffFic);
		int a = fichiers.indexOf("Fichier : a.mpeg\nTaille : 2 Mo\n");
		assertTrue(fichiers.toString(), a >= 0 && fichiers.contains("Fichier : b.mpeg\nTaille : 0 Mo\n") && fichiers.size() == 2);
		edt(() -> t.listeAffFic.setSelectedIndex(a));
		clic(t.lireFic);
		attendreLog(enr + "/a.mpeg --quiet");
		clic(t.supprFic);
		// Answering no must keep the file.
		assertEquals("Suppression : Supprimer le fichier a.mpeg ?", dialogue(JOptionPane.NO_OPTION));
		assertTrue(new File(enr, "a.mpeg").exists());
		clic(t.supprFic);
		dialogue(JOptionPane.YES_OPTION);
		assertFalse(new File(enr, "a.mpeg").exists());
		assertEquals(1, t.listeAffFic.getModel().getSize());
		new File(enr, "c.mpeg").createNewFile();
		clic(t.majListeFic);
		assertEquals(2, t.listeAffFic.getModel().getSize());
	}

	@Test
	public void reglages() throws Exception {
		t = demarrer();
		clic(t.choixFicVlc);
		// autreVlc does not exist, and nouveau must be created when the configuration is saved.
		choisir(new File(d, "autreVlc"));
		clic(t.choixFicEnregistrements);
		choisir(new File(d, "nouveau"));
		clic(t.enrOptions);
		assertEquals("Confirmation : Configuration enregistree", dialogue(0));
		assertTrue(new File(d, "nouveau").isDirectory());
		TvOnResel u = demarrer();
		assertEquals(d + "/autreVlc", u.champChmVlc.getText());
		assertEquals(d + "/nouveau", u.champChmEnregistrements.getText());
	}

	@Test
	public void configurationReecrite() throws Exception {
		// A comment after a value must not stop 7 from being read, and must survive the rewrite.
		ecrire("config.txt", lire("config.txt").replace("tempsInterVerif = 1", "tempsInterVerif = 7 # secondes"));
		t = demarrer();
		assertEquals(7, t.tempsInterVerif);
		edt(t::enregistrerOptions);
		List<String> config = Arrays.asList(lire("config.txt").split("\n"));
		assertTrue(config.toString(), config.containsAll(Arrays.asList("# reglages des tests", "autre = garde # note", "tempsInterVerif = 7 # secondes", "premierDemarrage = 0", "nomFicChaines = listeChaines.m3u")));
	}

	@Test
	public void miseAJourDuProgramme() throws Exception {
		// A different version with a fichier line makes the program download nouveau.jar over
		// TvOnResel.jar.
		pages.put("/infos.txt", "version : 0.40\nfichier : " + url + "nouveau.jar\n");
		pages.put("/nouveau.jar", "NOUVEAU");
		t = demarrer();
		clic(t.majProg);
		assertEquals("Mise a jour : La mise a jour est terminee. Redemarrez le programme pour qu'elle prenne effet.", dialogue(0));
		assertEquals("NOUVEAU", lire("TvOnResel.jar"));
		assertEquals("Mettre a jour le programme", t.majProg.getText());
	}

	/**
	 * Runs majProgramme on the event thread and hands its return code back to the test thread.
	 */
	int majProgramme(String infos) throws Exception {
		pages.put("/infos.txt", infos);
		int[] r = new int[1];
		edt(() -> r[0] = t.majProgramme());
		return r[0];
	}

	@Test
	public void issuesDeLaMiseAJour() throws Exception {
		t = demarrer();
		// Codes seen here: 0 for the same version, -1 for a newer version with no fichier line or
		// a cut download, and -2 for an answer without a version.
		assertEquals(0, majProgramme("version : 0.32a"));
		assertEquals(-1, majProgramme("version : 0.40"));
		assertEquals(-2, majProgramme("rien"));
		pages.put("/coupe.jar", "NOUVEAU");
		// The jar announces 107 bytes but sends 7; the final check shows TvOnResel.jar is still
		// "ANCIEN".
		assertEquals(-1, majProgramme("version : 0.40\nfichier : " + url + "coupe.jar\n"));
		pages.put("/ailleurs.txt", "version : 0.32a");
		assertEquals(0, majProgramme("REDIRECTION : " + url + "ailleurs.txt"));
		assertTrue(Arrays.asList(lire("config.txt").split("\n")).contains("urlInfosMaj = " + url + "ailleurs.txt"));
		// The redirected address saved in the config now answers 404, so the button must report a
		// failed check.
		pages.remove("/ailleurs.txt");
		clic(t.majProg);
		assertEquals("Mise a jour : La verification de la version a echoue, merci de verifier manuellement sur le site de TvOnResel.", dialogue(0));
		assertEquals("ANCIEN", lire("TvOnResel.jar"));
	}

	@Test
	public void sortie() throws Exception {
		// The programme is given on one line; after exit the file must be rewritten indented, and
		// the playback VLC and the recording VLC must each log "fin".
		ecrire("programmations.xml", "<programmation><nom>garde</nom><adresseChaine>" + UN + "</adresseChaine><heureDep>0:0</heureDep><heureFin>0:0</heureFin><jour>lundi</jour></programmation>");
		// The child runs main in d with the real classpath; its output becomes the failure
		// message.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", CP, "TvOnReselTest").directory(d)
				.redirectErrorStream(true).redirectOutput(new File(d, "sortie.txt")).start();
		assertTrue(lire("sortie.txt"), p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(lire("sortie.txt"), 0, p.exitValue());
		attendre("VLC arrete", () -> Collections.frequency(lignes(), "fin") == 2, 5);
		assertEquals("\n\n<programmation>\n\t<nom>garde</nom>\n\t<adresseChaine>" + UN + "</adresseChaine>\n\t<heureDep>0:0</heureDep>\n\t<heureFin>0:0</heureFin>\n\t<jour>lundi</jour>\n</programmation>", lire("programmations.xml"));
	}

	// programme du test sortie(), lance par java -jar TvOnResel.jar depuis le dossier du jar, dans une autre JVM parce que
	// sortir() appelle System.exit
	public static void main(String[] a) throws Exception {
		// The relative name resolves against the working directory, d.
		System.setProperty("java.class.path", "TvOnResel.jar");
		List<TvOnResel> l = new Vector<>();
		edt(() -> l.add(new TvOnResel()));
		TvOnResel t = l.get(0);
		// The first channel is selected by default, so this plays it and records it.
		clic(t.regarder);
		clic(t.enregistrer);
		attendre("VLC lance", () -> t.lectureEnCours.processus.enCours && ((TvOnResel.EnrEnCours) t.enrEnCours.get(0)).processus.enCours, 10);
		// Closing the window must end the JVM with status 0, which sortie() checks.
		EventQueue.invokeLater(() -> t.dispatchEvent(new WindowEvent(t, WindowEvent.WINDOW_CLOSING)));
	}
}
