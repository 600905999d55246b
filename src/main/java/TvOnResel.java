/*
 * Builds a tabbed Swing window that plays, records and schedules recordings of network channels by
 * launching an external player process at chmVlc, and keeps its settings, channel list and
 * programmations in text files in dossierExec. The constructor reads config.txt, loads the M3U
 * channel list (downloading it when the file is missing), builds the five tabs, then reloads the
 * saved programmations. Each playback or recording owns a GereProcessus thread that runs the
 * player and calls back through EncadreProc when it exits; a recording is restarted when its
 * player exits by itself or when a Swing timer sees its file stop growing. Programmation threads
 * pass their work to the event thread and use java.util.Timer tasks to start and finish recordings
 * at their set times. The shared Vectors listeChaines, enrEnCours, listeProgrammes and listeFic
 * back the on-screen lists, and the matching maj* method must run after each change to keep the
 * lists and buttons in step.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TvOnResel extends JFrame {
	/**
	 * Compared as a plain string with the version read by majProgramme; any difference counts as
	 * an available update.
	 */
	public static final String versionLog = "0.32a";
	public static final String nomLog = "TvOnResel";
	/**
	 * Resolved under dossierExec, like the channel and programmation files, so all three files sit
	 * beside the jar or inside the class folder.
	 */
	public static final String nomFicOptions = "config.txt";

	/**
	 * Kept so that inner classes, where this is the inner instance, can pass the main window as
	 * the parent of dialogs.
	 */
	JFrame frameComplete;
	JTabbedPane onglets;
	JButton regarder;
	JButton enregistrer;
	JButton programmer;
	JLabel labelEnCours;
	JList listeAff;

	JButton arrEnr;
	JButton lireEnr;
	JButton progFinEnr;
	JList listeAffEnr;

	JButton nouvProg;
	JButton arretEnrProg;
	JButton supprProg;
	JList listeAffProg;

	JButton lireFic;
	JButton supprFic;
	JButton majListeFic;
	JList listeAffFic;

	JButton enrOptions;
	JButton majListeChaines;
	JButton majProg;
	JButton choixFicVlc;
	JButton choixFicEnregistrements;
	JTextField champChmVlc;
	JTextField champChmEnregistrements;

	String sepDoss;
	/**
	 * Width also sets the column count of the three text-area list renderers.
	 */
	Dimension tailleFen;
	/**
	 * Each flag records that the custom renderer of its list is installed, so the matching maj*
	 * method installs it only on its first run.
	 */
	boolean listeAffEnrOk;
	boolean listeAffFicOk;
	boolean listeAffProgOk;
	/**
	 * Holds the java.class.path value; when launched from a single jar this is the jar path that
	 * majProgramme replaces.
	 */
	String chmFicExec;
	String dossierExec;

	/**
	 * Created lazily by majSurvEnr with the tempsInterVerif value current at that moment.
	 */
	Timer timerSurvEnr;
	/**
	 * Recordings and programmations keep positions in this Vector (indChaine, idChaine), so
	 * refilling it in a different order changes which channel those positions name.
	 */
	Vector listeChaines;
	LectureEnCours lectureEnCours;
	/**
	 * Live recordings; entries whose enCours turned false are dropped by majListeEnrEnCours.
	 */
	Vector enrEnCours;
	Vector listeProgrammes;
	Vector listeFic;

	String nomFicChaines;
	String nomFicProgrammations;
	String chmVlc;
	String chmEnregistrements;
	String urlListeChaines;
	String urlInfosMaj;
	String extVideo;
	/**
	 * Seconds between two checks of recording file sizes; 5 gives a 5000 ms Swing timer.
	 */
	int tempsInterVerif;
	/**
	 * True until the first start has filled in the player path and recordings folder and saved
	 * them.
	 */
	boolean premierDemarrage;


	public static void main( String[] args ) {
		System.out.println( nomLog+" "+versionLog );
		// All work happens in the constructor, which builds and shows the window.
		new TvOnResel();
	}






	/**
	 * Right column of the main tab: three stacked buttons acting on the channel selected in
	 * listeAff.
	 */
	JPanel fairePanelDroite() {
		regarder = new JButton("Regarder la chaine");
		regarder.addActionListener(new ActionLireChaine());

		enregistrer = new JButton("Enregistrer la chaine");
		enregistrer.addActionListener(new ActionEnrChaine());

		programmer = new JButton("Programmer un enregistrement");
		programmer.addActionListener(new ActionProgChaine());

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(3,1));

		mainPanel.add(regarder);
		mainPanel.add(enregistrer);
		mainPanel.add(programmer);

		return mainPanel;
	}

	/**
	 * The channel list; selecting index 0 gives the play, record and schedule buttons a channel as
	 * soon as the list is not empty.
	 */
	JPanel fairePanelGauche() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout(0,0));

		listeAff = new JList();
		listeAff.setCellRenderer(new RenduListeChaines());
		listeAff.setListData(listeChaines);
		listeAff.setSelectedIndex(0);
		// A double click always starts the selected channel, replacing any playback, unlike the
		// play button which toggles.
		listeAff.addMouseListener(new ActionDblClicChaine());

		mainPanel.add(new JScrollPane(listeAff),BorderLayout.CENTER);

		return mainPanel;
	}

	/**
	 * Assembles the main tab; labelEnCours, shown at the bottom, is rewritten by LectureEnCours
	 * whenever playback starts or stops.
	 */
	JPanel fairePanelPrincipal() {
		JPanel panneauGauche = fairePanelGauche();
		JPanel panneauDroite = fairePanelDroite();

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout(10,10));

		mainPanel.add(panneauGauche, BorderLayout.CENTER);
		mainPanel.add(panneauDroite, BorderLayout.EAST);

		labelEnCours = new JLabel("En cours : ");
		mainPanel.add(labelEnCours, BorderLayout.SOUTH);

		return mainPanel;
	}

	/**
	 * The three buttons start disabled; majListeEnrEnCours and majBtnEnr enable them once a
	 * recording exists and is selected.
	 */
	JPanel fairePanelEnregistrements() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout( new BorderLayout(5,5) );

		mainPanel.add(new JLabel("Enregistrements en cours :"), BorderLayout.NORTH);

		listeAffEnr = new JList();
		listeAffEnr.addListSelectionListener(new ActionSelListeEnr());
		JScrollPane scrollPane = new JScrollPane( listeAffEnr );

		JPanel panneauBtn = new JPanel();
		arrEnr = new JButton("Arreter");
		arrEnr.addActionListener(new ActionArrEnr());
		lireEnr = new JButton("Lire");
		lireEnr.addActionListener(new ActionLireEnr());
		progFinEnr = new JButton("Programmer la fin");
		progFinEnr.addActionListener(new ActionProgFinEnr());

		arrEnr.setEnabled(false);
		progFinEnr.setEnabled(false);
		lireEnr.setEnabled(false);

		panneauBtn.setLayout( new GridLayout(1,3,3,3) );
		panneauBtn.add(arrEnr);
		panneauBtn.add(lireEnr);
		panneauBtn.add(progFinEnr);

		mainPanel.add(scrollPane, BorderLayout.CENTER);
		mainPanel.add(panneauBtn, BorderLayout.SOUTH);

		return mainPanel;
	}

	/**
	 * Stop and delete start disabled; majBtnProg enables exactly one of them according to whether
	 * the selected programmation is recording.
	 */
	JPanel fairePanelProgrammes() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout( new BorderLayout(5,5) );
		mainPanel.add(new JLabel("Enregistrements programmes :"), BorderLayout.NORTH);

		listeAffProg = new JList();
		listeAffProg.addListSelectionListener(new ActionSelListeProgrammes());
		JScrollPane scrollPane = new JScrollPane( listeAffProg );

		JPanel panneauBtn = new JPanel();
		nouvProg = new JButton("Programmer un enregistrement");
		nouvProg.addActionListener(new ActionNouvProg());
		arretEnrProg = new JButton("Arreter l'enregistrement");
		arretEnrProg.addActionListener(new ActionArretEnrProg());
		arretEnrProg.setEnabled(false);
		supprProg = new JButton("Supprimer la programmation");
		supprProg.addActionListener(new ActionSupprProg());
		supprProg.setEnabled(false);

		panneauBtn.setLayout( new GridLayout(2,1,3,3) );
		JPanel panneauBtnHaut = new JPanel();
		panneauBtnHaut.setLayout( new GridLayout(1,2,3,3) );
		panneauBtnHaut.add(arretEnrProg);
		panneauBtnHaut.add(supprProg);
		panneauBtn.add(panneauBtnHaut);
		panneauBtn.add(nouvProg);

		mainPanel.add(scrollPane, BorderLayout.CENTER);
		mainPanel.add(panneauBtn, BorderLayout.SOUTH);

		return mainPanel;
	}

	/**
	 * Starts with an empty list; majListeFic fills it from the recordings folder and enables the
	 * buttons when files exist.
	 */
	JPanel fairePanelFichiers() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout( new BorderLayout(5,5) );

		mainPanel.add(new JLabel("Fichiers disponibles :"), BorderLayout.NORTH);

		String data[] = {};
		listeAffFic = new JList( data );
		JScrollPane scrollPane = new JScrollPane( listeAffFic );

		JPanel panneauBtn = new JPanel();
		supprFic = new JButton("Supprimer");
		supprFic.addActionListener(new ActionSupprFic());
		majListeFic = new JButton("Actualiser");
		majListeFic.addActionListener(new ActionMajListeFic());
		lireFic = new JButton("Lire");
		lireFic.addActionListener(new ActionLireFic());

		supprFic.setEnabled(false);
		lireFic.setEnabled(false);

		panneauBtn.setLayout( new GridLayout(1,3,3,3) );
		panneauBtn.add(lireFic);
		panneauBtn.add(supprFic);
		panneauBtn.add(majListeFic);

		mainPanel.add(scrollPane, BorderLayout.CENTER);
		mainPanel.add(panneauBtn, BorderLayout.SOUTH);

		return mainPanel;
	}

	/**
	 * Seven grid rows: two labels, the two path rows and three buttons. The text fields are
	 * prefilled with chmVlc and chmEnregistrements, so this must run after lireOptions.
	 */
	JPanel fairePanelOptions() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout( new GridLayout(7,1,3,3) );

		champChmVlc = new JTextField(chmVlc,30);
		choixFicVlc = new JButton("...");
		choixFicVlc.addActionListener( new ActionChoixFicVlc() );

		JPanel panneauVlc = new JPanel();
		panneauVlc.setLayout( new BorderLayout() );
		panneauVlc.add( champChmVlc, BorderLayout.CENTER );
		panneauVlc.add( choixFicVlc, BorderLayout.EAST );

		champChmEnregistrements = new JTextField(chmEnregistrements,30);
		choixFicEnregistrements = new JButton("...");
		choixFicEnregistrements.addActionListener( new ActionChoixFicEnregistrements() );

		JPanel panneauEnregistrements = new JPanel();
		panneauEnregistrements.setLayout( new BorderLayout() );
		panneauEnregistrements.add( champChmEnregistrements, BorderLayout.CENTER );
		panneauEnregistrements.add( choixFicEnregistrements, BorderLayout.EAST );


		enrOptions = new JButton("Enregistrer");
		enrOptions.addActionListener( new ActionEnrOptions() );

		majListeChaines = new JButton("Actualiser la liste des chaines");
		majListeChaines.addActionListener( new ActionImporterListeChaines() );

		majProg = new JButton( "Mettre a jour le programme" );
		majProg.addActionListener( new ActionMajProgramme() );

		mainPanel.add( new JLabel("Chemin complet vers VLC :") );
		mainPanel.add( panneauVlc );
		mainPanel.add( new JLabel("Dossier pour stocker les enregistrements :") );
		mainPanel.add( panneauEnregistrements );
		mainPanel.add( enrOptions );
		mainPanel.add( majListeChaines );
		mainPanel.add( majProg );

		return mainPanel;
	}


	/**
	 * Shuts down in order: playback, saving programmations, stopping programmed recordings,
	 * stopping the remaining manual ones, then ending the JVM.
	 */
	public boolean sortir() {
		boolean faillite = false;
		if( !faillite ) {
			lectureEnCours.arreter();

			// Saved before the loops below, because finishing a one-off programmation marks it
			// fini and majListeProg drops it from listeProgrammes; saved first, it stays in the
			// file and is reloaded at the next start.
			enregistrerProg();

			// Finishing may remove the entry from listeProgrammes, so i steps back to look again
			// at the element now at that index; a repeating one stays with enCours false and is
			// passed on the second look.
			for( int i = 0; i < listeProgrammes.size(); i++ ) {
				Programmation prog = (Programmation) listeProgrammes.elementAt(i);
				if( prog.enCours ) {
					prog.arreterEnrEnCours();
					i--;
				}
			}

			// EnrEnCours.arreter calls majListeEnrEnCours, which removes the stopped entry, so i
			// steps back to read the element that moved into its place.
			for( int i = 0; i < enrEnCours.size(); i++ ) {
				EnrEnCours enr = (EnrEnCours) enrEnCours.elementAt(i);
				enr.arreter();
				i--;
			}

			System.exit(0);
			return true;
		}
		return false;
	}


	/**
	 * Checks for and installs a newer jar. Returns -2 when the version file cannot be read or
	 * parsed, 0 when the version matches, -1 when a different version exists but cannot be
	 * installed, and 1 after the jar was replaced.
	 */
	int majProgramme() {
		String data = "";
		try {
			URL url = new URL( urlInfosMaj );
			InputStream input = url.openStream();
			// Each byte becomes one char, so the text is read as single-byte characters.
			int i = input.read();
			while( i != -1 ) {
				data += (char)i;
				i = input.read();
			}
			input.close();
		}
		catch( Exception e ) {
			System.out.println("Erreur lecture informations de version : "+e);
			return -2;
		}

		// A REDIRECTION line replaces the version file address; it is saved to config.txt and the
		// check runs again from the new address.
		Pattern p = Pattern.compile("REDIRECTION\\s*:\\s*(\\S+)");
		Matcher m = p.matcher(data);
		if( m.find() ) {
			String nouvUrl = m.group(1);
			try {
				// Building the URL only validates the address; a malformed one returns -2 without
				// changing urlInfosMaj.
				URL testUrl = new URL(nouvUrl);
				this.urlInfosMaj = nouvUrl;
				enregistrerOptions();
				return majProgramme();
			}
			catch( Exception e ) {
				System.out.println("Erreur redirection informations de version : "+e);
				return -2;
			}
		}

		// Matches for example "version : 0.33" optionally followed by "fichier : " and an address
		// ending in .jar; group 1 gets "0.33" and group 3 the address or null. Since \s* spans
		// line breaks the fichier part may sit on the next line.
		p = Pattern.compile("version\\s*:\\s*([0-9]+\\.[0-9]+[a-z]?)\\s*(fichier\\s*:\\s*(\\S+\\.jar))?", Pattern.DOTALL|Pattern.MULTILINE);
		m = p.matcher( data );

		if( !m.find() ) {
			System.out.println("Erreur format informations de version");
			return -2;
		}

		String nouvVer = m.group(1);
		String ficLien = m.group(3);

		// Equality test only, so an older published version also triggers the download path.
		if( nouvVer.equals(versionLog) ) {
			return 0;
		}
		// A new version without a jar link cannot be installed automatically.
		if( ficLien == null ) {
			return -1;
		}

		// telecharge a cote du jar, qui n'est remplace qu'une fois le fichier complet
		File ficNouv = new File(chmFicExec+".maj");
		try {
			// The dot matches any character, so this only requires the class path to end in "jar"
			// after some character, as a jar path does.
			Pattern p2 = Pattern.compile(".jar$");
			Matcher m2 = p2.matcher(chmFicExec);
			if( !m2.find() ) {
				return -1;
			}

			File ficActuel = new File(chmFicExec);
			// A path ending in jar that is not an existing file, such as a multi-entry class path,
			// also stops here.
			if( !ficActuel.isFile() ) {
				return -1;
			}
			URL url = new URL( ficLien );
			URLConnection connexion = url.openConnection();
			long total = 0;
			try( InputStream input = connexion.getInputStream(); FileOutputStream output = new FileOutputStream(ficNouv) ) {
				// Copies in 512 KiB chunks, counting bytes so the total can be compared with the
				// announced length.
				byte buff[] = new byte[512*1024];
				int nbLu = input.read( buff );
				while( nbLu != -1 ) {
					output.write(buff,0,nbLu);
					total += nbLu;
					nbLu = input.read( buff );
				}
			}
			// When the server sends no length, getContentLengthLong is -1 and any byte count is
			// accepted.
			if( connexion.getContentLengthLong() != -1 && total != connexion.getContentLengthLong() ) {
				throw new IOException("telechargement incomplet");
			}
			// The move happens only after the copy completes, so a failed transfer leaves the
			// running jar untouched; the new code takes effect after a restart.
			Files.move( ficNouv.toPath(), ficActuel.toPath(), StandardCopyOption.REPLACE_EXISTING );
		}

		catch( Exception e ) {
			// Removes the partial .maj file on any failure, including the incomplete-download
			// exception thrown above.
			ficNouv.delete();
			System.out.println("Erreur lecture/ecriture nouvelle version : "+e);
			return -1;
		}
		return 1;
	}

	/**
	 * Keeps only ASCII letters and digits, so "Ma Chaine 2!" becomes "MaChaine2" and an input with
	 * none of them gives an empty string; used for file names and programmation names.
	 */
	String simpChaine( String entree ) {
		String sortie = "";
		for( int i = 0; i < entree.length(); i++ ) {
			char c = entree.charAt( i );
			boolean ok = true;
			if( c >= 'a' && c <= 'z' ) {
				ok = true;
			}
			else if( c >= 'A' && c <= 'Z' ) {
				ok = true;
			}
			else if( c >= '0' && c <= '9' ) {
				ok = true;
			}
			else {
				ok = false;
			}
			if( ok ) {
				sortie += c;
			}
		}
		return sortie;
	}

	/**
	 * Pads values under 10 with a leading zero for dates and times, so 7 gives "07" and 12 gives
	 * "12".
	 */
	String nbrDbl( int n ) {
		String nb = "";
		if( n < 10 ) {
			nb = "0"+n;
		}
		else {
			nb = ""+n;
		}
		return nb;
	}


	/**
	 * Rebuilds listeChaines from the local M3U file in dossierExec, pairing each name line with
	 * the line after it.
	 */
	void lireListeChaines() {
		String cour = "";
		listeChaines.clear();

		try {
			FileReader in = new FileReader( dossierExec + sepDoss + nomFicChaines );
			int c = in.read();
			while( c != -1 ) {
				char carac = (char) c;
				String ligne = "";

				// Reads one line without its '\n'; a trailing '\r' stays in ligne and is dropped
				// by the \s*$ ending both patterns.
				while( carac != '\n' && c != -1 ) {
					ligne += carac;
					c = in.read();
					if( c != -1 ) {
						carac = (char) c;
					}
				}

				// une ligne #EXTINF donne le nom, la suivante l'adresse
				if( cour == "" ) {
					// Matches for example "#EXTINF:0, Chaine A " and keeps "Chaine A"; lines
					// before a match, and those with a duration other than 0, are skipped.
					Pattern p = Pattern.compile("^\\s*#EXTINF\\s*:\\s*0\\s*,\\s*(.+?)\\s*$");
					Matcher m = p.matcher( ligne );

					if( m.find() ) {
						cour = m.group(1);
					}
				}
				else {
					// Whatever follows a name line is taken as the address, with surrounding
					// spaces trimmed, even when it is empty; cour then resets so the next line is
					// again searched for a name.
					Pattern p = Pattern.compile( "^\\s*(.*?)\\s*$" );
					Matcher m = p.matcher( ligne );
					m.find();
					String urlChaine = m.group(1);
					listeChaines.addElement( new Chaine( urlChaine, cour ) );
					cour = "";
				}
				c = in.read();
			}
			in.close();
		}
		catch( Exception e ) {
			// Any failure, such as a missing file, writes an empty file and fetches the remote
			// list, which writes the file again and calls this method back.
			try {
				FileWriter out = new FileWriter( dossierExec + sepDoss + nomFicChaines );
				out.write("");
				out.close();
				importerListeChaines();
			}
			catch( Exception f ) {
				System.out.println("Impossible de recuperer la liste des chaines : "+f);
			}
		}
	}

	/**
	 * Downloads the channel list from urlListeChaines, follows REDIRECTION lines, then saves the
	 * text as the local M3U file and reparses it.
	 */
	void importerListeChaines() {
		String data = "";
		try {
			URL url = new URL( urlListeChaines );
			InputStream input = url.openStream();
			int i = input.read();
			while( i != -1 ) {
				data += (char)i;
				i = input.read();
			}
			input.close();
		}
		catch( Exception e ) {
			System.out.println("Impossible d'acceder ? la liste des chaines distante : "+ e );
			return;
		}
		Pattern p = Pattern.compile("REDIRECTION\\s*:\\s*(\\S+)");
		Matcher m = p.matcher(data);
		// A valid redirection is saved to config.txt before the recursive fetch; a malformed
		// address is ignored and the list stays as it was.
		if( m.find() ) {
			String nouvUrl = m.group(1);
			try {
				URL test = new URL(nouvUrl);
				urlListeChaines = nouvUrl;
				enregistrerOptions();
				importerListeChaines();
			}
			catch( Exception e ) {
			}
		}
		else {
			try {
				// Overwrites the local file before lireListeChaines clears and refills
				// listeChaines, so positions stored by recordings and programmations now refer to
				// the new order.
				FileWriter out = new FileWriter(dossierExec + sepDoss + nomFicChaines);
				out.write(data);
				out.close();
				lireListeChaines();
			}
			catch( Exception e ) {
				System.out.println("Erreur d'ecriture du fichier de liste des chaines : "+e);
			}
		}
	}


	/**
	 * Drops recordings that are no longer running, refreshes the list, selects the first entry and
	 * updates the buttons, the size-check timer and the file list; called after every start or
	 * stop of a recording.
	 */
	void majListeEnrEnCours() {
		for( int i = 0; i < enrEnCours.size(); i++ ) {
			EnrEnCours enr = (EnrEnCours) enrEnCours.elementAt(i);
			if( !enr.enCours ) {
				enrEnCours.removeElementAt(i);
			}
		}
		if( !listeAffEnrOk ) {
			// Installed on the first call, after tailleFen is set, because the renderer computes
			// its columns from that width.
			listeAffEnr.setCellRenderer(new RenduListeEnr());
			listeAffEnrOk = true;
		}
		listeAffEnr.setListData(enrEnCours);

		// Only the read button is set here; majBtnEnr handles stop and end scheduling, which
		// depend on whether the selected recording is programmed.
		if( enrEnCours.size() > 0 ) {
			listeAffEnr.setSelectedIndex(0);
			majBtnEnr();
			lireEnr.setEnabled(true);
		}
		else {
			lireEnr.setEnabled(false);
		}
		majSurvEnr();
		majListeFic();
	}

	/**
	 * A recording owned by a programmation cannot be stopped or given an end time from this tab;
	 * that is done from the programmations tab.
	 */
	void majBtnEnr() {
		int ind = listeAffEnr.getSelectedIndex();
		if( ind >= 0 ) {
			EnrEnCours enr = (EnrEnCours) enrEnCours.elementAt( ind );
			if( enr.enrProgramme ) {
				arrEnr.setEnabled(false);
				progFinEnr.setEnabled(false);
			}
			else {
				arrEnr.setEnabled(true);
				progFinEnr.setEnabled(true);
			}
		}
		else {
			arrEnr.setEnabled(false);
			lireEnr.setEnabled(false);
			progFinEnr.setEnabled(false);
		}
	}

	/**
	 * Runs the size check only while at least one recording exists and stops it when enrEnCours is
	 * empty. The delay is fixed when the timer is first created, so a later change to
	 * tempsInterVerif needs a restart to apply.
	 */
	void majSurvEnr() {
		if( timerSurvEnr == null ) {
			timerSurvEnr = new Timer( tempsInterVerif * 1000, new ActionSurvEnr() );
		}
		if( enrEnCours.size() > 0 ) {
			if( !timerSurvEnr.isRunning() ) {
				timerSurvEnr.start();
			}
		}
		else {
			if( timerSurvEnr.isRunning() ) {
				timerSurvEnr.stop();
			}
		}
	}





	/**
	 * Removes finished one-off programmations, stepping i back after each removal, then refreshes
	 * the list, selects the first entry, updates the buttons and refreshes the file list.
	 */
	void majListeProg() {
		for( int i = 0; i < listeProgrammes.size(); i++ ) {
			Programmation prog = (Programmation) listeProgrammes.elementAt(i);
			if( prog.fini ) {
				listeProgrammes.removeElementAt(i);
				i--;
			}
		}
		if( !listeAffProgOk ) {
			listeAffProg.setCellRenderer( new RenduListeProg() );
			listeAffProgOk = true;
		}
		listeAffProg.setListData( listeProgrammes );
		if( listeProgrammes.size() > 0 ) {
			listeAffProg.setSelectedIndex(0);
			majBtnProg();
		}
		else {
			arretEnrProg.setEnabled(false);
			supprProg.setEnabled(false);
		}
		majListeFic();
	}

	/**
	 * A programmation that is recording can only be stopped; one that is waiting can only be
	 * deleted.
	 */
	void majBtnProg() {
		int ind = listeAffProg.getSelectedIndex();
		if( ind >= 0 ) {
			Programmation prog = (Programmation) listeProgrammes.elementAt( ind );
			if( prog.enCours ) {
				arretEnrProg.setEnabled(true);
				supprProg.setEnabled(false);
			}
			else {
				arretEnrProg.setEnabled(false);
				supprProg.setEnabled(true);
			}
		}
		else {
			arretEnrProg.setEnabled(false);
			supprProg.setEnabled(false);
		}
	}

	/**
	 * Rewrites the whole file from listeProgrammes, one repTexte block per entry, each preceded by
	 * a blank line.
	 */
	void enregistrerProg() {
		String texte = "";
		for( int i = 0; i < listeProgrammes.size(); i++ ) {
			Programmation prog = (Programmation) listeProgrammes.elementAt(i);
			texte += "\n\n"+prog.repTexte();
		}
		try {
			FileWriter out = new FileWriter( dossierExec + sepDoss + nomFicProgrammations );
			out.write(texte);
			out.close();
		}
		catch( Exception e ) {
			System.out.println("Erreur d'ecriture du fichier des programmations : "+e);
		}
	}

	/**
	 * Reads the programmation file and recreates each <programmation> block; the lazy DOTALL
	 * pattern lets a block span lines and stops each match at its first closing tag.
	 */
	void importerProg() {
		String texte = "";
		try {
			FileReader in = new FileReader( dossierExec + sepDoss + nomFicProgrammations );
			int i = in.read();
			while( i != -1 ) {
				texte += (char)i;
				i = in.read();
			}
			in.close();
			Pattern p = Pattern.compile("<programmation>.*?</programmation>", Pattern.DOTALL);
			Matcher m = p.matcher( texte );
			while( m.find() ) {
				// The argumentless Programmation is used only to call progDeTexte; the object it
				// returns is built by a scheduling constructor and its thread is already running,
				// so a block whose programmation is fini is still created before being skipped.
				Programmation prog = new Programmation().progDeTexte( m.group(0) );
				if( prog != null ) {
					if( !prog.fini ) {
						listeProgrammes.add( prog );
					}
				}
			}
			majListeProg();
		}
		catch( Exception e ) {
			// A missing or unreadable file still refreshes the list so the tab and buttons reach
			// their empty state.
			majListeProg();
		}
	}

	/**
	 * Lists the plain files of chmEnregistrements with sizes in megabytes of 1000 x 1000 bytes,
	 * truncated, so 2,500,000 bytes shows as 2.
	 */
	void majListeFic() {
		if( !listeAffFicOk ) {
			listeAffFic.setCellRenderer( new RenduListeFic() );
			listeAffFicOk = true;
		}
		File f = new File( chmEnregistrements );
		String[] fichiers;
		fichiers = f.list();
		// When the folder cannot be listed, f.list returns null and the previous listeFic stays on
		// screen.
		if( fichiers != null ) {
			listeFic = new Vector();
			for( int i = 0; i < fichiers.length; i++ ) {
				File f2 = new File( chmEnregistrements + sepDoss + fichiers[i] );
				if( !f2.isDirectory() ) {
					listeFic.add( new Fichier( fichiers[i], (int) (f2.length()/(1000*1000)) ) );
				}
			}
			listeAffFic.setListData( listeFic );
		}
		if( listeFic.size() > 0 ) {
			supprFic.setEnabled(true);
			lireFic.setEnabled(true);
			listeAffFic.setSelectedIndex(0);
		}
		else {
			supprFic.setEnabled(false);
			lireFic.setEnabled(false);
		}
	}

	/**
	 * Reads config.txt as "name = value # comment" lines into the fields; unknown names are
	 * reported and ignored.
	 */
	void lireOptions() {
		try {
			FileReader in = new FileReader( dossierExec+sepDoss+nomFicOptions );
			int c = in.read();
			while( c != -1 ) {
				char carac = (char) c;
				String ligne = "";

				while( carac != '\n' && c != -1 ) {
					ligne += carac;
					c = in.read();
					if( c != -1 ) {
						carac = (char) c;
					}
				}

				// For "chmVlc = /usr/bin/vlc  # chemin", group 1 is "chmVlc" and group 2
				// "/usr/bin/vlc": the lazy value stops before spaces and the comment. Lines that
				// do not match, such as blanks, are skipped.
				Pattern p = Pattern.compile("^ *([a-zA-Z_-]+) *= *([^#]*?) *(#.*)?$");
				Matcher m = p.matcher( ligne );
				if( m.find() ) {
					String param = m.group(1);
					String val = m.group(2);

					if( param.equals("nomFicChaines") ) {
						nomFicChaines = val;
					}
					else if( param.equals("chmVlc") ) {
						chmVlc = val;
					}
					else if( param.equals("chmEnregistrements") ) {
						chmEnregistrements = val;
					}
					else if( param.equals("urlListeChaines") ) {
						urlListeChaines = val;
					}
					else if( param.equals("urlInfosMaj") ) {
						urlInfosMaj = val;
					}
					else if( param.equals("tempsInterVerif") ) {
						// A non-numeric value throws, which ends reading and rewrites the file
						// from the fields as they stand at that moment.
						tempsInterVerif = Integer.parseInt(val.trim());
					}
					else if( param.equals("premierDemarrage") ) {
						// Only the exact value "1" counts as true.
						premierDemarrage = ( val.equals("1") );
					}
					else {
						System.out.println("Variable de configuration inconnue : "+param);
					}
				}
				c = in.read();
			}
			in.close();
		}
		catch( Exception e ) {
			// Also reached when the file is missing, which writes it with the defaults from init.
			enregistrerOptions();
		}
	}

	/**
	 * Rewrites config.txt with the current field values while keeping line order, trailing
	 * comments, unknown names and lines that are not settings, then appends any known setting the
	 * file lacked.
	 */
	void enregistrerOptions() {
		String options = "";
		// One flag per known setting, in the order nomFicChaines, chmVlc, chmEnregistrements,
		// urlListeChaines, urlInfosMaj, tempsInterVerif, premierDemarrage.
		boolean valTrouvees[] = { false, false, false, false, false, false, false };
		try {
			FileReader in = new FileReader( dossierExec + sepDoss + nomFicOptions );
			int c = in.read();
			while( c != -1 ) {
				char carac = (char) c;
				String ligne = "";

				while( carac != '\n' && c != -1 ) {
					ligne += carac;
					c = in.read();
					if( c != -1 ) {
						carac = (char) c;
					}
				}

				// Group 3 keeps the spaces and comment after the value, so "chmVlc = vlc   #
				// chemin" is written back as "chmVlc = " plus the current chmVlc plus "   #
				// chemin".
				Pattern p = Pattern.compile("^ *([a-zA-Z_-]+) *= *([^#]*?)( *(#.*)?)$");
				Matcher m = p.matcher( ligne );
				if( m.find() ) {
					String param = m.group(1);
					String val = m.group(2);
					String fin= m.group(3);

					if( param.equals("nomFicChaines") ) {
						options += "nomFicChaines = " + nomFicChaines;
						valTrouvees[0] = true;
					}
					else if( param.equals("chmVlc") ) {
						options += "chmVlc = " + chmVlc;
						valTrouvees[1] = true;
					}
					else if( param.equals("chmEnregistrements") ) {
						options += "chmEnregistrements = " + chmEnregistrements;
						valTrouvees[2] = true;
					}
					else if( param.equals("urlListeChaines") ) {
						options += "urlListeChaines = " + urlListeChaines;
						valTrouvees[3] = true;
					}
					else if( param.equals("urlInfosMaj") ) {
						options += "urlInfosMaj = " + urlInfosMaj;
						valTrouvees[4] = true;
					}
					else if( param.equals("tempsInterVerif") ) {
						options += "tempsInterVerif = " + tempsInterVerif;
						valTrouvees[5] = true;
					}
					else if( param.equals("premierDemarrage") ) {
						if( premierDemarrage ) {
							options += "premierDemarrage = 1";
						}
						else {
							options += "premierDemarrage = 0";
						}
						valTrouvees[6] = true;
					}
					else {
						// Unknown names are kept with their old value so settings this code does
						// not read survive the rewrite.
						options += param + " = " + val;
					}

					options += fin;
				}
				else {
					options += ligne;
				}
				// Every read line gets a '\n', so a last line without one gains it.
				options += '\n';
				c = in.read();
			}
			in.close();
		}
		catch( Exception e ) {

		}
		finally {
			// ajoute les options absentes du fichier
			if( !valTrouvees[0] ){
				options += "\nnomFicChaines = "+nomFicChaines;
			}
			if( !valTrouvees[1] ){
				options += "\nchmVlc = "+chmVlc;
			}
			if( !valTrouvees[2] ){
				options += "\nchmEnregistrements = "+chmEnregistrements;
			}
			if( !valTrouvees[3] ){
				options += "\nurlListeChaines = "+urlListeChaines;
			}
			if( !valTrouvees[4] ){
				options += "\nurlInfosMaj = "+urlInfosMaj;
			}
			if( !valTrouvees[5] ){
				options += "\ntempsInterVerif = "+tempsInterVerif;
			}
			if( !valTrouvees[6] ){
				if( premierDemarrage ) {
					options += "\npremierDemarrage = 1";
				}
				else {
					options += "\npremierDemarrage = 0";
				}
			}
			// Runs in the finally block, so a missing or unreadable file still produces a complete
			// file holding every known setting.
			try {
				FileWriter out = new FileWriter( dossierExec + sepDoss + nomFicOptions );
				out.write(options);
				out.close();
			}
			catch( Exception e ) {
				System.out.println("Erreur d'ecriture du fichier de configuration : "+e);
			}
		}
	}

	/**
	 * Defaults used until lireOptions overrides them; the URLs and file names here are what a
	 * first run writes to config.txt.
	 */
	private final void init() {
		sepDoss = System.getProperty("file.separator");
		tailleFen = new Dimension(600,350);
		// Under java -jar the class path is the jar path, from which the constructor derives
		// dossierExec.
		String ficExec = System.getProperty( "java.class.path" );
		chmFicExec = ficExec;

		listeAffEnrOk = false;
		listeAffFicOk = false;
		listeAffProgOk = false;
		listeChaines = new Vector();
		lectureEnCours = new LectureEnCours();
		enrEnCours = new Vector();
		listeProgrammes = new Vector();
		listeFic = new Vector();
		nomFicChaines = "listeChaines.m3u";
		nomFicProgrammations = "programmations.xml";
		chmVlc = "vlc";
		chmEnregistrements = System.getProperty( "user.home" );
		urlListeChaines = "http://files.example/TvOnResel/listeChainesResel.m3u";
		urlInfosMaj = "http://files.example/TvOnResel/infosMaj.txt";
		// Used as the extension of recorded files, which the player writes in the TS container.
		extVideo = ".mpeg";
		tempsInterVerif = 5;
		premierDemarrage = true;
	}



	/**
	 * Order matters: dossierExec must exist before lireOptions, options and channels must be
	 * loaded before the panels that show them, and programmations are imported last because
	 * progDeTexte looks addresses up in listeChaines and majListeProg fills listeAffProg.
	 */
	TvOnResel() {
		super(nomLog+" "+versionLog);
		init();

		frameComplete = this;

		File f = new File(chmFicExec);
		try {
			// A class folder is used directly; a jar gives its parent folder.
			if( f.isDirectory() ) {
				dossierExec = f.getCanonicalPath();
			}
			else {
				dossierExec = f.getAbsoluteFile().getParentFile().getCanonicalPath();
			}
		}
		catch( Exception e ) {
			System.out.println("impossible de localiser le dossier actuel");
			// Falls back to the home folder, so config and list files are then read and written
			// there.
			dossierExec = System.getProperty( "user.home" );
		}

		lireOptions();

		// Closing the window goes through sortir so recordings are stopped and programmations
		// saved before exit.
		addWindowListener( new WindowAdapter() {
			public final void windowClosing( WindowEvent we ) {
				sortir();
			}
		}
		);

		lireListeChaines();

		JPanel principal = fairePanelPrincipal();


		JPanel options = fairePanelOptions();
		JPanel enregistrements = fairePanelEnregistrements();
		JPanel fichiers = fairePanelFichiers();
		JPanel programmes = fairePanelProgrammes();

		onglets = new JTabbedPane( JTabbedPane.TOP );
		onglets.addTab( "Principal", principal );
		onglets.addTab( "Enregistrements", enregistrements );
		onglets.addTab( "Programmations", programmes );
		onglets.addTab( "Fichiers", fichiers );
		onglets.addTab( "Configuration", options );

		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(onglets, BorderLayout.CENTER);
		this.setContentPane(contentPane);

		this.setSize(tailleFen);
		this.setVisible(true);

		// On the first start, opens the Configuration tab, guesses the player path for the OS,
		// creates an "enregistrements" folder in dossierExec and saves the flag as false so this
		// runs once.
		if( premierDemarrage ) {
			onglets.setSelectedIndex(4);
			String os = System.getProperty( "os.name" );

			Pattern p = Pattern.compile("windows");
			Matcher m = p.matcher( os.toLowerCase() );

			try {
				if( m.find() ) {
					// getCanonicalPath does not check existence, so the guessed path is stored
					// even when nothing is installed there.
					chmVlc = new File(  "C:\\Program Files\\VideoLAN\\VLC\\vlc.exe" ).getCanonicalPath();
				}
				else {
					chmVlc = new File( "/usr/bin/vlc" ).getCanonicalPath();
				}

				File mkdir = new File( dossierExec + sepDoss + "enregistrements" );
				if( !mkdir.isDirectory() ) {
					mkdir.mkdir();
				}
				chmEnregistrements = mkdir.getCanonicalPath();

				champChmVlc.setText(chmVlc);
				champChmEnregistrements.setText(chmEnregistrements);

				premierDemarrage = false;
				enregistrerOptions();

				System.out.println("Ceci est le premier demarrage de l'application, pensez a remplir la configuration !");
				// (char)39 is the apostrophe inside the French message.
				JOptionPane.showMessageDialog(frameComplete, "C"+(char)39+"est la premiere fois que vous demarrez TvOnResel.\nCommencez par verifier dans la configuration le chemin vers VLC !", "Bienvenue", JOptionPane.INFORMATION_MESSAGE);
			}
			catch( Exception e ) {

			}
		}

		importerProg();
		// Fills the file tab from the recordings folder, which the first-start block may just have
		// created.
		majListeFic();
	}

	/**
	 * Toggles playback of the selected channel; LectureEnCours updates the label and the button
	 * text.
	 */
	class ActionLireChaine implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			if( !lectureEnCours.enCours ) {
				lectureEnCours.lancerChaine();
			}
			else {
				lectureEnCours.arreter();
			}
		}
	}

	/**
	 * Starts a manual recording at once; the file name is the simplified channel name, day, month,
	 * year, hour and minute without padding, so 9:05 gives "...-9h5.mpeg".
	 */
	class ActionEnrChaine implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			int indice = listeAff.getSelectedIndex();
			String nomChaine = ((Chaine) listeChaines.elementAt(indice)).nom;
			Calendar now = Calendar.getInstance();
			String nomFic = simpChaine(nomChaine)+'-'+now.get(Calendar.DATE)+'-'+(now.get(Calendar.MONTH)+1)+'-'+now.get(Calendar.YEAR)+'-'+now.get(Calendar.HOUR_OF_DAY)+'h'+now.get(Calendar.MINUTE)+extVideo;
			// The EnrEnCours constructor starts the player; majListeEnrEnCours then shows it and
			// starts the size check timer.
			enrEnCours.add( new EnrEnCours( indice, nomFic ) );
			majListeEnrEnCours();
		}
	}

	class ActionProgChaine implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			// Opens the scheduling window with the channel selected on the main tab preselected.
			new FenetreProgrammation().setChaineDep( listeAff.getSelectedIndex() );
		}
	}

	/**
	 * Only the click count of mouseClicked is used; the other MouseListener methods do nothing.
	 */
	class ActionDblClicChaine extends Applet implements MouseListener {
		public void mouseClicked( MouseEvent e ) {
			if( e.getClickCount() == 2 ) {
				lectureEnCours.lancerChaine();
			}
		}

		public void mouseEntered( MouseEvent e ) {
		}

		public void mouseExited( MouseEvent e ) {
		}

		public void mousePressed( MouseEvent e ) {
		}

		public void mouseReleased( MouseEvent e ) {
		}
	}

	class ActionSelListeEnr implements ListSelectionListener {
		public void valueChanged( ListSelectionEvent e ) {
			majBtnEnr();
		}
	}

	class ActionArrEnr implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			int ind = listeAffEnr.getSelectedIndex();
			EnrEnCours enr = (EnrEnCours) enrEnCours.elementAt( ind );
			// Recordings owned by a programmation are ignored here, matching the disabled button
			// from majBtnEnr.
			if( enr.progParent == null ) {
				enr.arreter();
			}
		}
	}

	class ActionLireEnr implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			int ind = listeAffEnr.getSelectedIndex();
			String nomFic = ((EnrEnCours) enrEnCours.elementAt( ind )).nomFichier;
			// Plays the file being written, naming it by nomFichier without any reprise prefix.
			lectureEnCours.lancerFichier( nomFic );
		}
	}

	class ActionProgFinEnr implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			int ind = listeAffEnr.getSelectedIndex();
			// Opens the scheduling window locked to this recording so only an end time can be set;
			// validation creates a Programmation that takes it over.
			new FenetreProgrammation().setEnr( (EnrEnCours) enrEnCours.elementAt( ind ) );
		}
	}

	class ActionSelListeProgrammes implements ListSelectionListener {
		public void valueChanged( ListSelectionEvent e ) {
			majBtnProg();
		}
	}

	class ActionNouvProg implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			new FenetreProgrammation();
		}
	}

	class ActionArretEnrProg implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			// Stopping a repeating programmation only ends the current recording; it stays listed
			// and is rescheduled for its next day.
			int ind = listeAffProg.getSelectedIndex();
			((Programmation) listeProgrammes.elementAt( ind )).arreterEnrEnCours();
		}
	}

	class ActionSupprProg implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			int ind = listeAffProg.getSelectedIndex();
			Programmation prog = (Programmation) listeProgrammes.elementAt( ind );
			if( !prog.fini ) {
				// Cancels the programmation timer and stops its recording if running before it
				// leaves the list.
				prog.supprimer();
				listeProgrammes.removeElementAt( ind );
			}
			majListeProg();
		}
	}

	class ActionSupprFic implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			int ind = listeAffFic.getSelectedIndex();
			String nomFic = ((Fichier) listeFic.elementAt( ind )).nom;
			if( JOptionPane.showConfirmDialog( frameComplete, "Supprimer le fichier "+nomFic+" ?", "Suppression", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
				try {
					// A false return from delete is turned into an exception so it shares the
					// error message path.
					if( !new File( chmEnregistrements + sepDoss + nomFic ).delete() ) {
						throw new IOException("suppression refusee");
					}
					majListeFic();
				}
				catch( Exception f ) {
					System.out.println("Impossible de supprimer le fichier : "+f.toString());
					JOptionPane.showMessageDialog( frameComplete, "Impossible de supprimer le fichier.", "Erreur", JOptionPane.ERROR_MESSAGE );
				}
			}
		}
	}

	class ActionMajListeFic implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			majListeFic();
		}
	}

	class ActionLireFic implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			int ind = listeAffFic.getSelectedIndex();
			// Opens the recorded file in the shared player, replacing any current playback.
			String nomFic = ((Fichier) listeFic.elementAt( ind )).nom;
			lectureEnCours.lancerFichier( nomFic );
		}
	}

	class ActionChoixFicVlc implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			JFileChooser choix = new JFileChooser();
			if( choix.showOpenDialog( frameComplete ) == JFileChooser.APPROVE_OPTION ) {
				try {
					// Only fills the field; nothing is stored until the Enregistrer button is
					// used.
					champChmVlc.setText( choix.getSelectedFile().getCanonicalPath() );
				}
				catch( Exception f ) {
				}
			}
		}
	}

	class ActionChoixFicEnregistrements implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			JFileChooser choix = new JFileChooser();
			choix.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
			if( choix.showOpenDialog( frameComplete ) == JFileChooser.APPROVE_OPTION ) {
				try {
					champChmEnregistrements.setText( choix.getSelectedFile().getCanonicalPath() );
				}
				catch( Exception f ) {
				}
			}
		}
	}

	/**
	 * Stores both fields as canonical paths, creates the recordings folder when missing, saves
	 * config.txt, refreshes the file list and returns to the main tab.
	 */
	class ActionEnrOptions implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			try {
				chmVlc = new File( champChmVlc.getText() ).getCanonicalPath();
				File dossier = new File( champChmEnregistrements.getText() );
				chmEnregistrements = dossier.getCanonicalPath();
				if( !dossier.isDirectory() ) {
					dossier.mkdirs();
				}
				enregistrerOptions();
				majListeFic();
				JOptionPane.showMessageDialog( frameComplete, "Configuration enregistree", "Confirmation", JOptionPane.PLAIN_MESSAGE );
				onglets.setSelectedIndex(0);
			}
			catch( Exception f ) {
				System.out.println("Erreur de prise en compte de la configuration : "+f);
				JOptionPane.showMessageDialog( frameComplete, "La configuration n'a pas ete enregistree.", "Erreur", JOptionPane.ERROR_MESSAGE );
			}
		}
	}

	class ActionImporterListeChaines implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			// Runs on the event thread, so the window waits for the download; reselecting index 0
			// keeps a channel selected for the main buttons.
			importerListeChaines();
			listeAff.setListData(listeChaines);
			listeAff.setSelectedIndex(0);
		}
	}

	class ActionMajProgramme implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			majProg.setText( "Mise a jour..." );
			majProg.setEnabled(false);
			// Runs synchronously; the result codes map to the four messages below.
			int resultat = majProgramme();
			if( resultat == -2 ) {
				JOptionPane.showMessageDialog( frameComplete, "La verification de la version a echoue, merci de verifier manuellement sur le site de TvOnResel.", "Mise a jour", JOptionPane.ERROR_MESSAGE );
			}
			else if( resultat == -1 ) {
				JOptionPane.showMessageDialog( frameComplete, "Une nouvelle version est disponible mais elle ne peut etre mise a jour automatiquement, merci d'aller voir sur le site de TvOnResel.", "Mise a jour", JOptionPane.ERROR_MESSAGE );
			}
			else if( resultat == 0 ) {
				JOptionPane.showMessageDialog( frameComplete, "Votre version est a jour.", "Mise a jour", JOptionPane.INFORMATION_MESSAGE );
			}
			else if( resultat == 1 ) {
				JOptionPane.showMessageDialog( frameComplete, "La mise a jour est terminee. Redemarrez le programme pour qu'elle prenne effet.", "Mise a jour", JOptionPane.INFORMATION_MESSAGE );
			}
			majProg.setText( "Mettre a jour le programme" );
			majProg.setEnabled(true);
		}
	}

	/**
	 * Single playback slot: starting a channel or file first stops any current player.
	 */
	class LectureEnCours implements EncadreProc {
		public boolean enCours;
		GereProcessus processus;

		public void lancerFichier( String nomFic ) {
			if( enCours ) {
				arreter();
			}
			enCours = true;
			ParametreVlc[] params;
			params = new ParametreVlc[1];
			params[0] = new ParametreVlc( chmEnregistrements + sepDoss + nomFic );
			// The player is given only the file or address, plus the --quiet that GereProcessus
			// adds.
			processus = new GereProcessus( params, this );
			processus.start();
			labelEnCours.setText("En cours : "+nomFic);
			regarder.setText("Arreter la lecture");
		}

		public void lancerChaine() {
			if( enCours ) {
				arreter();
			}
			int indice = listeAff.getSelectedIndex();
			if( indice >= 0 ) {
				enCours = true;
				String nom = ((Chaine) listeChaines.elementAt(indice)).nom;
				String adr = ((Chaine) listeChaines.elementAt(indice)).adresse;

				ParametreVlc[] params;
				params = new ParametreVlc[1];
				params[0] = new ParametreVlc( adr );
				processus = new GereProcessus( params, this );

				processus.start();
				labelEnCours.setText("En cours : "+nom);
				regarder.setText("Arreter la lecture");
			}
		}

		/**
		 * terminer(false) keeps GereProcessus from calling back, so the reset is done here
		 * directly.
		 */
		public void arreter() {
			if( enCours ) {
				processus.terminer(false);
				reagirFinProcessus();
			}
		}

		/**
		 * Also called by the GereProcessus thread when the player exits by itself, since
		 * reagirFinProc stays true for playback.
		 */
		public void reagirFinProcessus() {
			enCours = false;
			labelEnCours.setText("En cours :");
			regarder.setText("Regarder la chaine");
		}

		private final void init() {
			enCours = false;
			processus = null;
		}

		LectureEnCours() {
			init();
		}
	}

	/**
	 * A scheduled recording, one-off on a date or repeated on week days, where days use
	 * Calendar.DAY_OF_WEEK numbers (1 Sunday to 7 Saturday) and mois is zero-based like
	 * Calendar.MONTH. The constructors start the thread, which reposts itself to the event thread
	 * and arms a java.util.Timer for the next start or end.
	 */
	class Programmation extends Thread {
		public String nom;
		public int idChaine;
		public boolean enCours;
		public boolean fini;

		public int heureDep;
		public int minuteDep;
		public int heureFin;
		public int minuteFin;
		public int jour;
		public int mois;
		public int annee;
		/**
		 * Integer day numbers for repeating programmations; null for one-off ones.
		 */
		public Vector jours;

		public boolean estPonctuel;
		public int nbrReprises;
		String suffixeReprises;

		Calendar momentDep;
		Calendar momentFin;

		/**
		 * The recording in progress, set by lancerEnr or by the constructor taking over a manual
		 * recording.
		 */
		EnrEnCours enr;

		java.util.Timer chrono;

		/**
		 * Serialises for the programmation file; the channel is stored by address, not position,
		 * and times are unpadded, so 9:05 becomes "9:5". The stored month is zero-based, so a
		 * March date is written with 2.
		 */
		public String repTexte() {
			String texte = "";
			texte += "<programmation>";
			// Only angle brackets are escaped, which keeps progDeTexte's [^<>]* captures from
			// stopping early.
			texte += "\n\t<nom>"+nom.replaceAll("<","&lt;").replaceAll(">","&gt;")+"</nom>";
			String urlChaine = ((Chaine) listeChaines.elementAt(idChaine)).adresse;
			texte += "\n\t<adresseChaine>"+urlChaine.replaceAll("<","&lt;").replaceAll(">","&gt;")+"</adresseChaine>";
			texte += "\n\t<heureDep>"+heureDep+":"+minuteDep+"</heureDep>";
			texte += "\n\t<heureFin>"+heureFin+":"+minuteFin+"</heureFin>";
			if( !estPonctuel ) {
				for( int i = 0; i < jours.size(); i++ ) {
					texte += "\n\t<jour>";
					int nbJour = ((Integer) this.jours.elementAt(i)).intValue();
					switch( nbJour ) {
						case 1 :
							texte += "dimanche";
							break;
						case 2 :
							texte += "lundi";
							break;
						case 3 :
							texte += "mardi";
							break;
						case 4 :
							texte += "mercredi";
							break;
						case 5 :
							texte += "jeudi";
							break;
						case 6 :
							texte += "vendredi";
							break;
						case 7 :
							texte += "samedi";
							break;
					}
					texte += "</jour>";
				}
			}
			else {
				texte += "\n\t<date>"+jour+"/"+mois+"/"+annee+"</date>";
			}
			texte += "\n</programmation>";
			return texte;
		}

		/**
		 * Parses one block; returns null when the name, address, start or end tag is missing, when
		 * no loaded channel has that address, or when a repeating block names no known day. A date
		 * tag makes a one-off programmation, otherwise the day tags make a repeating one.
		 */
		public Programmation progDeTexte( String programmation ) {
			Programmation prog;
			String contenu;
			Pattern p = Pattern.compile("<programmation>(.*?)</programmation>", Pattern.DOTALL);
			Matcher m = p.matcher( programmation );
			if( m.find() ) {
				contenu = m.group(1);
			}
			else {
				return null;
			}

			p = Pattern.compile("<nom>\\s*([^<>]*)\\s*</nom>");
			m = p.matcher( contenu );
			String nom;
			if( m.find() ) {
				nom = m.group(1);
			}
			else {
				return null;
			}

			p = Pattern.compile("<adresseChaine>\\s*([^<>]*)\\s*</adresseChaine>");
			m = p.matcher( contenu );
			String adresse;
			if( m.find() ) {
				adresse = m.group(1);
			}
			else {
				return null;
			}
			int idAdresse = -1;
			for( int k = 0; k < listeChaines.size() && idAdresse == -1; k++ ) {
				Chaine chaine = (Chaine) listeChaines.elementAt(k);
				if( chaine.adresse.equals(adresse) ) {
					idAdresse = k;
				}
			}
			if( idAdresse == -1 ) {
				return null;
			}

			// Accepts one or two digits per part, so the "9:5" written by repTexte reads back as 9
			// and 5.
			p = Pattern.compile("<heureDep>\\s*([0-9]{1,2}):([0-9]{1,2})\\s*</heureDep>");
			m = p.matcher( contenu );
			int heureD = 0;
			int minuteD = 0;
			if( m.find() ) {
				heureD = Integer.parseInt(m.group(1));
				minuteD = Integer.parseInt(m.group(2));
			}
			else {
				return null;
			}

			p = Pattern.compile("<heureFin>\\s*([0-9]{1,2}):([0-9]{1,2})\\s*</heureFin>");
			m = p.matcher( contenu );
			int heureF = 0;
			int minuteF = 0;
			if( m.find() ) {
				heureF = Integer.parseInt(m.group(1));
				minuteF = Integer.parseInt(m.group(2));
			}
			else {
				return null;
			}

			p = Pattern.compile("<date>\\s*([0-9]{1,2})/([0-9]{1,2})/([0-9]{4})\\s*</date>");
			m = p.matcher( contenu );
			int jour;
			int mois;
			int annee;

			if( m.find() ) {
				jour = Integer.parseInt( m.group(1) );
				mois = Integer.parseInt( m.group(2) );
				annee = Integer.parseInt( m.group(3) );

				// The date is passed without adjustment, since repTexte wrote the month already
				// zero-based.
				prog = new Programmation( nom, idAdresse, jour, mois, annee, heureD, minuteD, heureF, minuteF );
			}

			else {
				String nomJour;
				p = Pattern.compile("<jour>\\s*([^<>]*?)\\s*</jour>");
				m = p.matcher( contenu );
				Vector jours = new Vector();
				while( m.find() ) {
					nomJour = m.group(1);
					// Unknown day names are skipped; only a block with no known day is rejected.
					if( nomJour.equals("lundi") ) {
						jours.add( new Integer(2) );
					}
					else if( nomJour.equals("mardi") ) {
						jours.add( new Integer(3) );
					}
					else if( nomJour.equals("mercredi") ) {
						jours.add( new Integer(4) );
					}
					else if( nomJour.equals("jeudi") ) {
						jours.add( new Integer(5) );
					}
					else if( nomJour.equals("vendredi") ) {
						jours.add( new Integer(6) );
					}
					else if( nomJour.equals("samedi") ) {
						jours.add( new Integer(7) );
					}
					else if( nomJour.equals("dimanche") ) {
						jours.add( new Integer(1) );
					}
				}
				if( jours.size() == 0 ) {
					return null;
				}
				else {
					prog = new Programmation( nom, idAdresse, jours, heureD, minuteD, heureF, minuteF );
				}
			}

			return prog;
		}

		/**
		 * Sets momentDep and momentFin to the next occurrence. With fin true, today still counts
		 * while today's end time is ahead, so a recording in progress is kept; with fin false it
		 * counts only while today's start is ahead.
		 */
		void preparerProgRep( boolean fin ) {
			momentDep = Calendar.getInstance();
			momentFin = Calendar.getInstance();
			momentDep.set( Calendar.HOUR_OF_DAY, heureDep );
			momentDep.set( Calendar.MINUTE, minuteDep );
			momentDep.set( Calendar.SECOND, 0 );
			momentFin.set(Calendar.HOUR_OF_DAY, heureFin );
			momentFin.set(Calendar.MINUTE, minuteFin );
			momentFin.set(Calendar.SECOND, 0 );
			boolean aPasse;
			// Despite its name, aPasse is true when the chosen time today is still in the future.
			if( fin ) {
				aPasse = momentFin.after(Calendar.getInstance());
			}
			else {
				aPasse = momentDep.after(Calendar.getInstance());
			}
			// nombre de jours jusqu'au prochain jour programme
			int jourAct = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			// Starts above the largest possible value of 7 so the first day always replaces it.
			int avanceJour = 10;
			for( int i = 0; i < jours.size(); i++ ) {
				int prog = ((Integer) jours.elementAt(i)).intValue();
				int avance = prog - jourAct;


				if( avance < 0 || (avance == 0 && !aPasse) ) {
					avance += 7;
				}
				if( avance < avanceJour ) {
					avanceJour = avance;
				}

			}
			Date test;
			test = momentDep.getTime();
			// At most 10 days, 864,000,000 ms, which stays within int range before widening to
			// long.
			test.setTime( test.getTime() + ( avanceJour * 24 * 60 * 60 * 1000 ) );
			momentDep.setTime(test);

			test = momentFin.getTime();
			test.setTime( test.getTime() + ( avanceJour * 24 * 60 * 60 * 1000 ) );
			momentFin.setTime(test);

			// An end earlier than the start means crossing midnight, such as 23:00 to 01:00, so
			// the end moves one day later.
			if( momentFin.before(momentDep) ) {
				Date test2 = momentFin.getTime();
				test2.setTime( test2.getTime() + (24 * 60 * 60 * 1000) );
				momentFin.setTime(test2);
			}
		}

		/**
		 * Starts the recording when the end time is still ahead; otherwise the occurrence is
		 * skipped and rafraichirFinEnregistrement sets up the next one or marks a one-off as fini.
		 */
		void lancerEnr() {
			// Drops the timer whose task led here so only the end timer below stays armed.
			if( chrono != null ) {
				chrono.cancel();
			}
			if( momentFin.after(Calendar.getInstance()) ) {
				String nomChaine = ((Chaine) listeChaines.elementAt(idChaine)).nom;
				Calendar now = Calendar.getInstance();
				// File name is the simplified channel name, date and time without padding, the
				// programmation name, the suffix and the extension.
				String intNom = simpChaine(nomChaine)+'-'+now.get(Calendar.DATE)+"-"+(now.get(Calendar.MONTH)+1)+"-"+now.get(Calendar.YEAR)+'-'+now.get(Calendar.HOUR_OF_DAY)+'h'+now.get(Calendar.MINUTE)+'-';
				enr = new EnrEnCours(idChaine, intNom+nom+suffixeReprises+extVideo);
				// Marks the recording as programmed so the recordings tab disables stop and end
				// scheduling for it.
				enr.setProgParent(this);
				enrEnCours.add(enr);
				majListeEnrEnCours();
				enCours = true;

				chrono = new java.util.Timer();
				// The timer thread's task reposts itself to the event thread before calling
				// finirEnr.
				chrono.schedule( new TacheTimer(TacheTimer.FINIR), momentFin.getTime() );
			}
			else {
				rafraichirFinEnregistrement();
			}
			majListeProg();
		}

		void rafraichirFinEnregistrement() {
			// A one-off becomes fini and the next majListeProg removes it from the list; a
			// repeating one computes its next start and arms a new timer.
			if( estPonctuel ) {
				fini = true;
			}
			else {
				preparerProgRep(false);
				chrono = new java.util.Timer();
				chrono.schedule( new TacheTimer(TacheTimer.LANCER), momentDep.getTime() );
			}
		}

		/**
		 * Used both when the end timer fires and when the user stops the programmation;
		 * rafraichirFinEnregistrement then decides between rescheduling and finishing.
		 */
		void finirEnr() {
			chrono.cancel();
			enCours = false;
			// arreter also refreshes the recordings tab through majListeEnrEnCours.
			enr.arreter();
			this.rafraichirFinEnregistrement();
			majListeProg();
		}

		public void arreterEnrEnCours() {
			finirEnr();
		}

		public void supprimer() {
			if( enCours ) {
				arreterEnrEnCours();
			}
			chrono.cancel();
		}

		/**
		 * First runs on this thread after start(), then on the event thread; a start already
		 * passed launches at once, and lancerEnr still checks the end time.
		 */
		public void run() {
			if( !EventQueue.isDispatchThread() ) {
				EventQueue.invokeLater(this);
				return;
			}
			// enCours is true only when the programmation was built from a running recording, in
			// which case only its end needs a timer.
			if( !enCours ) {
				if( momentDep.before( Calendar.getInstance() ) ) {
					lancerEnr();
				}
				else {
					chrono = new java.util.Timer();
					chrono.schedule( new TacheTimer(TacheTimer.LANCER), momentDep.getTime() );
				}
			}
			else {
				if( momentFin.before( Calendar.getInstance() ) ) {
					finirEnr();
				}
				else {
					chrono = new java.util.Timer();
					chrono.schedule( new TacheTimer(TacheTimer.FINIR), momentFin.getTime() );
				}
			}
		}

		/**
		 * java.util.Timer task that moves to the event thread before acting, so list and button
		 * updates happen there.
		 */
		class TacheTimer extends TimerTask {
			static final int LANCER  = 0;
			static final int FINIR = 1;
			int tache;

			public void run() {
				if( !EventQueue.isDispatchThread() ) {
					EventQueue.invokeLater(this);
					return;
				}
				if( tache == LANCER ) {
					lancerEnr();
				}
				else if( tache == FINIR ) {
					finirEnr();
				}
			}

			public TacheTimer( int tache ) {
				super();
				this.tache = tache;
			}
		}

		/**
		 * Shared by all constructors; the suffix stays empty and is only ever used in lancerEnr's
		 * file name.
		 */
		private final void init() {
			enCours = false;
			fini = false;
			nbrReprises = 0;
			suffixeReprises = "";
			enr = null;
		}

		/**
		 * One-off programmation; mois must be zero-based, as ActionValider passes numMois - 1.
		 * Starting the thread lets run decide whether to launch now or schedule.
		 */
		public Programmation( String nom, int idChaine, int jour, int mois, int annee, int heureDep, int minuteDep, int heureFin, int minuteFin ) {
			super();
			init();
			this.estPonctuel = true;

			this.nom = nom;
			this.idChaine = idChaine;
			this.jour = jour;
			this.mois = mois;
			this.annee = annee;
			this.heureDep = heureDep;
			this.minuteDep = minuteDep;
			this.heureFin = heureFin;
			this.minuteFin = minuteFin;
			momentDep = Calendar.getInstance();
			momentFin = Calendar.getInstance();
			momentDep.set( annee, mois, jour, heureDep, minuteDep, 0 );
			momentFin.set( annee, mois, jour, heureFin, minuteFin, 0 );
			if( momentFin.before( momentDep ) ) {
				Date test2 = momentFin.getTime();
				test2.setTime( test2.getTime() + (24 * 60 * 60 * 1000) );
				momentFin.setTime(test2);
			}
			start();
		}

		/**
		 * Repeating programmation; preparerProgRep(true) keeps today's occurrence while its end is
		 * still ahead, so run can join a slot already in progress.
		 */
		public Programmation( String nom, int idChaine, Vector jours, int heureDep, int minuteDep, int heureFin, int minuteFin ) {
			super();
			init();
			this.estPonctuel = false;

			this.nom = nom;
			this.idChaine = idChaine;
			this.jours = jours;
			this.heureDep = heureDep;
			this.minuteDep = minuteDep;
			this.heureFin = heureFin;
			this.minuteFin = minuteFin;
			preparerProgRep( true );
			start();
		}

		/**
		 * Takes over a running manual recording to give it an end time: the start is the
		 * recording's start, the end is today at finHeure:finMinute, moved one day later when that
		 * is before the start.
		 */
		public Programmation( String nom, EnrEnCours enr, int finHeure, int finMinute ) {
			super();
			init();
			this.enr = enr;
			enr.setProgParent(this);

			this.estPonctuel = true;

			this.nom = nom;
			idChaine = enr.indChaine;
			momentDep = Calendar.getInstance();
			momentDep.setTime( enr.momentDep );
			momentFin = Calendar.getInstance();
			momentFin.set( Calendar.HOUR_OF_DAY, finHeure );
			momentFin.set( Calendar.MINUTE, finMinute );
			momentFin.set( Calendar.SECOND, 0 );
			if( momentFin.before( momentDep ) ) {
				Date test = momentFin.getTime();
				test.setTime( test.getTime() + (24 * 60 * 60 * 1000) );
				momentFin.setTime(test);
			}
			// Set before start() so run arms only the end timer instead of launching a second
			// recording.
			enCours = true;
			jour = momentDep.get(Calendar.DAY_OF_MONTH);
			mois = momentDep.get(Calendar.MONTH);
			annee = momentDep.get(Calendar.YEAR);
			heureDep = momentDep.get(Calendar.HOUR_OF_DAY);
			minuteDep = momentDep.get(Calendar.MINUTE);
			heureFin = momentFin.get(Calendar.HOUR_OF_DAY);
			minuteFin = momentFin.get(Calendar.MINUTE);
			start();
			majListeEnrEnCours();
		}

		/**
		 * Argumentless form used only to reach progDeTexte; it has no times and is never started.
		 */
		public Programmation() {
			super();
			init();
		}
	}

	/**
	 * One recording process; it restarts the player under a new file name each time the player
	 * exits by itself or the size check finds the file stalled.
	 */
	class EnrEnCours implements EncadreProc {
		public boolean enCours;
		GereProcessus processus;
		public Date momentDep;
		public String nomFichier;
		public int indChaine;
		/**
		 * File size seen at the last size check, compared by ActionSurvEnr to detect a stalled
		 * recording.
		 */
		public long ancTailleFic;
		public boolean enrProgramme;

		int nbrReprises;
		Programmation progParent;

		void lancerEnr() {
			String ipTV = ((Chaine) listeChaines.elementAt(indChaine)).adresse;
			String nomFic = this.nomFichier;
			// After restarts the output gets a prefix, so the second restart writes "reprise2_"
			// plus nomFichier and earlier parts are kept.
			if( nbrReprises > 0 ) {
				nomFic = "reprise"+nbrReprises+'_'+nomFichier;
			}
			ParametreVlc[] params;
			params = new ParametreVlc[4];
			params[0] = new ParametreVlc( ipTV );
			// Asks the player to stream the input to a TS file in chmEnregistrements; ParametreVlc
			// quotes the value on Windows only.
			params[1] = new ParametreVlc("sout","#standard","{access=file,mux=ts,dst="+chmEnregistrements+sepDoss+nomFic+'}');
			params[2] = new ParametreVlc("intf","dummy");
			// Produced only on Windows; elsewhere chaine returns null and GereProcessus leaves it
			// out.
			params[3] = new ParametreVlc("--dummy-quiet", ParametreVlc.WINDOWS);
			processus = new GereProcessus( params, this );
			processus.start();
			enCours = true;
		}

		public void setProgParent( Programmation prog ) {
			progParent = prog;
			this.enrProgramme = ( prog != null );
		}
		public Programmation getProgParent() {
			return progParent;
		}

		public void arreter() {
			if( enCours ) {
				// false keeps the process thread from calling reagirFinProcessus, which would
				// restart the recording.
				processus.terminer(false);
				enCours = false;
				majListeEnrEnCours();
			}
		}

		/**
		 * Counts the restart, kills the current player without callback, and starts a new one on
		 * the next prefixed file name.
		 */
		public void relancer() {
			if( enCours ) {
				nbrReprises++;
				processus.terminer( false );
				lancerEnr();
			}
		}

		/**
		 * Called by the process thread when the player exits by itself, so an unexpected exit
		 * leads to a restart.
		 */
		public void reagirFinProcessus() {
			relancer();
		}

		/**
		 * Reset by the constructor; momentDep is then set to the creation time.
		 */
		private final void init() {
			enCours = false;
			processus = null;
			momentDep = null;
			nomFichier = "";
			indChaine = 0;
			ancTailleFic = 0;
			enrProgramme = false;
			nbrReprises = 0;
			progParent = null;
		}

		EnrEnCours( int indChaine, String nomFichier ) {
			init();
			Calendar now = Calendar.getInstance();
			this.indChaine = indChaine;
			this.momentDep = now.getTime();
			this.nomFichier = nomFichier;
			// Starts the player at once, so creating an EnrEnCours begins the recording.
			lancerEnr();
		}
	}

	/**
	 * A channel as read from the M3U file: player address and display name.
	 */
	class Chaine {
		public String adresse;
		public String nom;
		Chaine( String adresse, String nom ) {
			this.adresse = adresse;
			this.nom = nom;
		}
	}

	class RenduListeChaines extends JLabel implements ListCellRenderer {
		public Component getListCellRendererComponent( JList list, Object valeur, int index, boolean estSelectionne, boolean aFocus ) {
			// Shows the channel name; selection or focus uses the list selection colours, others
			// black on white.
			setText(((Chaine) valeur).nom);

			if( estSelectionne || aFocus ) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else {
				setBackground(Color.white);
				setForeground(Color.black);
			}
			return this;
		}

		RenduListeChaines() {
			setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0,0,1,0,Color.lightGray),
						BorderFactory.createEmptyBorder(3,3,3,3)
			));
			setOpaque(true);
		}
	}

	/**
	 * Multi-line cell showing channel, start, file name, restart count and owning programmation.
	 */
	class RenduListeEnr extends JTextArea implements ListCellRenderer {
		public Component getListCellRendererComponent( JList list, Object valeur, int index, boolean estSelectionne, boolean aFocus ) {
			EnrEnCours enr = (EnrEnCours) valeur;
			int indChaine = enr.indChaine;
			Calendar debut = Calendar.getInstance();
			debut.setTime( enr.momentDep );
			String nomChaine = ((Chaine) listeChaines.elementAt(indChaine)).nom;
			String dateDeb = nbrDbl(debut.get(Calendar.DATE))+'/'+nbrDbl(debut.get(Calendar.MONTH)+1)+'/'+debut.get(Calendar.YEAR)+' '+nbrDbl(debut.get(Calendar.HOUR_OF_DAY))+'h'+nbrDbl(debut.get(Calendar.MINUTE));
			String progPar = "";
			// Programmed recordings name the programmation that started or took them over.
			if( enr.enrProgramme ) {
				progPar = "Programme par "+enr.getProgParent().nom+'\n';
			}
			String reprises = "";
			if( enr.nbrReprises > 0 ) {
				reprises = "\n"+enr.nbrReprises+" reprise(s)";
			}
			majBtnProg();
			setText("Chaine : "+nomChaine+"\nDebut : "+dateDeb+"\nFichier : "+enr.nomFichier+reprises+'\n'+progPar);
			if( estSelectionne ) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else {
				setBackground(Color.white);
				setForeground(Color.black);
			}
			return this;
		}

		RenduListeEnr() {
			super();
			setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0,0,1,0,Color.lightGray),
						BorderFactory.createEmptyBorder(3,3,3,3)
			));
			// Column count from window width: with 'm' 7 pixels wide, (600 - 30) / 7 gives 81
			// columns.
			setColumns( (tailleFen.width - 30) / getColumnWidth() );
		}
	}

	class ActionSurvEnr implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			// relance un enregistrement dont le fichier ne grossit plus
			for( int i = 0; i < enrEnCours.size(); i++ ) {
				EnrEnCours enr = (EnrEnCours) enrEnCours.elementAt(i);
				if( enr.enCours ) {
					String nomFic = enr.nomFichier;
					// Rebuilds the current file name the same way lancerEnr does, so the size
					// checked is that of the newest part.
					if( enr.nbrReprises > 0 ) {
						nomFic = "reprise"+enr.nbrReprises+'_'+nomFic;
					}
					// File.length returns 0 for a missing file, so a file not yet created also
					// compares equal to a stored size of 0.
					long taille = new File( chmEnregistrements + sepDoss + nomFic ).length();
					// Example with a 5 second interval: 10 MB at one check and still 10 MB at the
					// next means the recording stalled and is restarted.
					if( taille == enr.ancTailleFic ) {
						enr.relancer();
						// The restarted recording writes a new file, so its size is compared from
						// 0 at the next check.
						taille = 0;
					}
					enr.ancTailleFic = taille;
				}
			}
			// Refreshes sizes in the files tab at every check.
			majListeFic();
		}
	}

	/**
	 * Multi-line cell with name, days or date, times and state of a programmation.
	 */
	class RenduListeProg extends JTextArea implements ListCellRenderer {
		public Component getListCellRendererComponent( JList list, Object valeur, int index, boolean estSelectionne, boolean aFocus ) {
			Programmation prog = (Programmation) valeur;
			String nomProg = prog.nom;
			String etat;
			if( prog.enCours ) {
				etat = "En cours d'enregistrement";
			}
			else {
				etat = "En attente";
			}
			String quand;
			if( !prog.estPonctuel ) {
				quand = "Tous les";
				for( int i = 0; i < prog.jours.size(); i++ ) {
					if( i == 0 ) {
						quand += ' ';
					}
					else {
						quand += ", ";
					}
					int nbJour = ((Integer) prog.jours.elementAt(i)).intValue();
					switch( nbJour ) {
						case 1 :
							quand += "dimanche";
							break;
						case 2 :
							quand += "lundi";
							break;
						case 3 :
							quand += "mardi";
							break;
						case 4 :
							quand += "mercredi";
							break;
						case 5 :
							quand += "jeudi";
							break;
						case 6 :
							quand += "vendredi";
							break;
						case 7 :
							quand += "samedi";
							break;
					}
				}
			}
			else {
				// The month is stored zero-based, so 1 is added for display.
				quand = "Le "+nbrDbl(prog.jour)+'/'+nbrDbl(prog.mois+1)+'/'+prog.annee;
			}
			setText("Programmation : "+nomProg+'\n'+quand+"\nDe "+nbrDbl(prog.heureDep)+':'+nbrDbl(prog.minuteDep)+" a "+nbrDbl(prog.heureFin)+':'+nbrDbl(prog.minuteFin)+'\n'+etat+'\n');
			if( estSelectionne ) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else {
				setBackground(Color.white);
				setForeground(Color.black);
			}
			return this;
		}

		RenduListeProg() {
			super();
			setColumns( (tailleFen.width - 30) / getColumnWidth() );
			setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0,0,1,0,Color.lightGray),
						BorderFactory.createEmptyBorder(3,3,3,3)
			));
		}
	}

	/**
	 * Two-line cell with file name and size in megabytes.
	 */
	class RenduListeFic extends JTextArea implements ListCellRenderer {
		public Component getListCellRendererComponent( JList list, Object valeur, int index, boolean estSelectionne, boolean aFocus ) {
			Fichier fic = (Fichier) valeur;
			String nomFic = fic.nom;
			int taille = fic.taille;
			setText("Fichier : "+nomFic+"\nTaille : "+taille+" Mo\n");
			if( estSelectionne ) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else {
				setBackground(Color.white);
				setForeground(Color.black);
			}
			return this;
		}

		RenduListeFic() {
			super();
			setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0,0,1,0,Color.lightGray),
						BorderFactory.createEmptyBorder(3,3,3,3)
			));
			setColumns( (tailleFen.width - 30) / getColumnWidth() );
		}
	}

	/**
	 * A listed recording file; taille is already in megabytes as computed by majListeFic.
	 */
	class Fichier {
		public int taille;
		public String nom;
		Fichier( String nom, int taille ) {
			this.taille = taille;
			this.nom = nom;
		}
	}

	/**
	 * Callback contract between GereProcessus and its owner: reagirFinProcessus runs on the
	 * process thread when the player exits with the callback still enabled.
	 */
	interface EncadreProc {
		void reagirFinProcessus();

		void arreter();
	}

	/**
	 * Thread that runs the player once with the built arguments, waits for it to exit, then
	 * notifies its owner unless terminer(false) was called first.
	 */
	class GereProcessus extends Thread {
		ParametreVlc[] commande;
		public Process processus;
		public boolean enCours;
		boolean reagirFinProc;
		EncadreProc appelant;

		/**
		 * Kills the player without changing reagirFinProc, so the owner's callback still runs when
		 * waitFor returns.
		 */
		public void terminer() {
			if( enCours ) {
				processus.destroy();
			}
		}

		public void terminer( boolean reagirFinProc ) {
			if( enCours ) {
				// Set before destroying the process so the waiting thread reads the flag after
				// waitFor returns.
				this.reagirFinProc = reagirFinProc;
				processus.destroy();
				enCours = false;
			}
		}

		public void run() {
			if( !enCours ) {
				// vlc, puis les parametres valables pour cet OS, puis --quiet
				int nbArgs = 2;
				for( int i = 0; i < commande.length; i++ ) {
					if( commande[i].chaine() != null ) {
						nbArgs++;
					}
				}
				// Example: a recording on Linux has four parameters, of which the Windows-only one
				// gives null, so nbArgs is 2 + 3 = 5: player path, input, sout, intf and --quiet.
				String[] args = new String[nbArgs];
				args[0] = chmVlc;
				int j = 1;
				for( int i = 0; i < commande.length; i++ ) {
					if( commande[i].chaine() != null ) {
						args[j] = commande[i].chaine();
						j++;
					}
				}
				args[nbArgs-1] = "--quiet";
				try {
					processus = Runtime.getRuntime().exec( args );
					// enCours is true only between exec and exit, so terminer before the process
					// exists does nothing.
					enCours = true;
					processus.waitFor();
					enCours = false;
					if( reagirFinProc ) {
						appelant.reagirFinProcessus();
					}
				}
				catch( Exception e ) {
					// A failed exec, such as a wrong player path, is only printed and leaves no
					// callback.
					System.out.println("erreur d'execution VLC : "+e.toString());
					enCours = false;
				}
			}
		}

		private final void init() {
			enCours = false;
			reagirFinProc = true;
		}

		GereProcessus( ParametreVlc[] commande, EncadreProc appelant ) {
			super();
			init();
			this.commande = commande;
			this.appelant = appelant;
		}
	}

	/**
	 * One player argument, either a fixed string (paramSeul) or a "--name=value" option with an
	 * optional suffix, limited to one OS or to all.
	 */
	class ParametreVlc {
		static final int TOUS_SYSTEMES = 0;
		static final int UNIX = 1;
		static final int WINDOWS = 2;
		String nom;
		String valeur;
		String precisions;
		String paramSeul;
		int pourOS;

		/**
		 * Returns the argument for the running OS or null when it does not apply. For sout with
		 * "#standard" and suffix "{...}", Windows gets --sout="#standard"{...} and other systems
		 * get --sout=#standard{...}.
		 */
		String chaine() {
			String os = System.getProperty( "os.name" );
			if( Pattern.compile("windows").matcher( os.toLowerCase() ).find() ) {
				if( pourOS == TOUS_SYSTEMES || pourOS == WINDOWS ) {
					if( !paramSeul.equals("") ) {
						return paramSeul;
					}
					return "--"+nom+"=\""+valeur+'"'+precisions;
				}
			}
			else if( pourOS == TOUS_SYSTEMES || pourOS == UNIX ) {
				if( !paramSeul.equals("") ) {
					return paramSeul;
				}
				return "--"+nom+'='+valeur+precisions;
			}
			return null;
		}

		private final void init() {
			paramSeul = "";
			pourOS = TOUS_SYSTEMES;
		}

		/**
		 * Constructors taking a name leave paramSeul empty, so chaine builds the option form;
		 * those taking only paramSeul leave nom null.
		 */
		ParametreVlc( String nom, String valeur, String precisions ) {
			init();
			this.nom = nom;
			this.valeur = valeur;
			this.precisions = precisions;
		}

		ParametreVlc( String nom, String valeur ) {
			init();
			this.nom = nom;
			this.valeur = valeur;
			precisions = "";
		}

		ParametreVlc( String paramSeul ) {
			init();
			this.paramSeul = paramSeul;
		}

		ParametreVlc( String nom, String valeur, String precisions, int pourOS ) {
			init();
			this.nom = nom;
			this.valeur = valeur;
			this.precisions = precisions;
			this.pourOS = pourOS;
		}

		ParametreVlc( String nom, String valeur, int pourOS ) {
			init();
			this.nom = nom;
			this.valeur = valeur;
			precisions = "";
			this.pourOS = pourOS;
		}

		ParametreVlc( String paramSeul, int pourOS ) {
			init();
			this.paramSeul = paramSeul;
			this.pourOS = pourOS;
		}
	}

	/**
	 * Window for creating a programmation, either free or locked by setEnr to end a running
	 * recording.
	 */
	class FenetreProgrammation extends JFrame {
		JTextField nom;
		JComboBox chaine;
		JTextField heureDep;
		JTextField heureFin;
		JTextField minuteDep;
		JTextField minuteFin;
		JTextField jour;
		JTextField mois;
		JTextField annee;
		JRadioButton btnDate;
		JRadioButton btnRep;
		JCheckBox lundi;
		JCheckBox mardi;
		JCheckBox mercredi;
		JCheckBox jeudi;
		JCheckBox vendredi;
		JCheckBox samedi;
		JCheckBox dimanche;
		EnrEnCours enrAProg;

		public void setChaineDep( int indice ) {
			chaine.setSelectedIndex( indice );
		}

		/**
		 * Locks the start, channel, date and days to the recording's values; with btnRep disabled,
		 * validation goes through the one-off branch, which then takes over this recording.
		 */
		public void setEnr( EnrEnCours enrAProg ) {
			this.enrAProg = enrAProg;
			Calendar debut = Calendar.getInstance();
			debut.setTime( enrAProg.momentDep );
			heureDep.setText( ""+debut.get(Calendar.HOUR_OF_DAY) );
			heureDep.setEnabled(false);
			minuteDep.setText( ""+debut.get(Calendar.MINUTE) );
			minuteDep.setEnabled(false);
			chaine.setSelectedIndex( enrAProg.indChaine );
			chaine.setEnabled(false);
			btnRep.setEnabled(false);
			jour.setText( ""+debut.get(Calendar.DATE) );
			// Shown as 1 to 12; ActionValider converts back to zero-based.
			mois.setText( ""+(debut.get(Calendar.MONTH)+1) );
			annee.setText( ""+debut.get(Calendar.YEAR) );
			jour.setEnabled(false);
			mois.setEnabled(false);
			annee.setEnabled(false);
			lundi.setEnabled(false);
			mardi.setEnabled(false);
			mercredi.setEnabled(false);
			jeudi.setEnabled(false);
			vendredi.setEnabled(false);
			samedi.setEnabled(false);
			dimanche.setEnabled(false);
		}

		void sortir() {
			dispose();
		}

		void erreurFormat() {
			JOptionPane.showMessageDialog( frameComplete, "Il y a une erreur dans votre programmation.", "Format incorrect", JOptionPane.ERROR_MESSAGE );
		}

		private final void init() {
			enrAProg = null;
		}

		public FenetreProgrammation() {
			super("TvOnResel - Programmer un enregistrement");
			init();
			// Called before pack, so the window is positioned before its size is known.
			setLocationRelativeTo(null);
			addWindowListener( new WindowAdapter() {
				public final void windowClosing( WindowEvent we ) {
					FenetreProgrammation.this.sortir();
				}
			}
			);

			Calendar now = Calendar.getInstance();
			setLayout( new BorderLayout(3,3) );
			JPanel panneauLibelles = new JPanel();
			JPanel panneauChamps = new JPanel();
			JPanel panneauBtn = new JPanel();
			add( new JLabel("Configurez votre programmation : "), BorderLayout.NORTH );
			add( panneauLibelles, BorderLayout.WEST );
			add( panneauChamps, BorderLayout.CENTER );
			add( panneauBtn, BorderLayout.SOUTH );
			panneauLibelles.setLayout( new GridLayout(9,1,1,1) );
			panneauChamps.setLayout( new GridLayout(9,1,1,1) );

			panneauLibelles.add( new JLabel("Nom de la programmation : ") );
			nom = new JTextField("prog");
			panneauChamps.add( nom );

			panneauLibelles.add( new JLabel("Chaine a enregistrer : ") );
			// Combo positions match listeChaines, so getSelectedIndex can be stored directly as
			// idChaine.
			String[] nomsChaines = new String[listeChaines.size()];
			for( int i = 0; i < listeChaines.size(); i++ ) {
				nomsChaines[i] = ((Chaine) listeChaines.elementAt(i)).nom;
			}
			chaine = new JComboBox( nomsChaines );
			panneauChamps.add( chaine );

			panneauLibelles.add( new JLabel("Heure de debut : ") );
			JPanel panneauDep = new JPanel();
			heureDep = new JTextField( ""+now.get(Calendar.HOUR_OF_DAY), 5 );
			panneauDep.add( heureDep );
			panneauDep.add( new JLabel(" : ") );
			minuteDep = new JTextField( ""+now.get(Calendar.MINUTE), 5 );
			panneauDep.add( minuteDep );
			panneauChamps.add( panneauDep );

			panneauLibelles.add( new JLabel("Heure de fin : ") );
			JPanel panneauFin = new JPanel();
			heureFin = new JTextField( ""+now.get(Calendar.HOUR_OF_DAY), 5 );
			panneauFin.add( heureFin );
			panneauFin.add( new JLabel(" : ") );
			minuteFin = new JTextField( ""+now.get(Calendar.MINUTE), 5 );
			panneauFin.add( minuteFin );
			panneauChamps.add( panneauFin );

			panneauLibelles.add( new JLabel("Type de programmation : ") );
			ButtonGroup groupe = new ButtonGroup();
			btnDate = new JRadioButton("Programmation ponctuelle le : ", true);
			btnRep = new JRadioButton("Repeter la programmation tous les : ", false);
			groupe.add( btnDate );
			groupe.add( btnRep );
			panneauChamps.add( btnDate );

			JPanel panneauDate = new JPanel();
			jour = new JTextField( ""+now.get(Calendar.DATE), 4 );
			mois = new JTextField( ""+(now.get(Calendar.MONTH)+1), 4 );
			annee = new JTextField( ""+now.get(Calendar.YEAR), 4 );
			panneauDate.add( jour );
			panneauDate.add( new JLabel("/") );
			panneauDate.add( mois );
			panneauDate.add( new JLabel("/") );
			panneauDate.add( annee );
			panneauChamps.add( panneauDate );
			panneauChamps.add( btnRep );

			JPanel panneauJours1 = new JPanel();
			JPanel panneauJours2 = new JPanel();
			// Preticks today's day, using the DAY_OF_WEEK numbers that Programmation expects.
			int jourAct = now.get(Calendar.DAY_OF_WEEK);
			lundi = new JCheckBox( "lundi", jourAct == 2 );
			mardi = new JCheckBox( "mardi", jourAct == 3 );
			mercredi = new JCheckBox( "mercredi", jourAct == 4 );
			jeudi = new JCheckBox( "jeudi", jourAct == 5 );
			vendredi = new JCheckBox( "vendredi", jourAct == 6 );
			samedi = new JCheckBox( "samedi", jourAct == 7 );
			dimanche = new JCheckBox( "dimanche", jourAct == 1 );
			panneauJours1.add( lundi );
			panneauJours1.add( mardi );
			panneauJours1.add( mercredi );
			panneauJours1.add( jeudi );
			panneauJours2.add( vendredi );
			panneauJours2.add( samedi );
			panneauJours2.add( dimanche );
			panneauChamps.add( panneauJours1 );
			panneauChamps.add( panneauJours2 );

			JButton valider = new JButton("Valider");
			JButton annuler = new JButton("Annuler");
			valider.addActionListener( new ActionValider() );
			annuler.addActionListener( new ActionSortir() );
			panneauBtn.setLayout( new GridLayout(1,2,3,3) );
			panneauBtn.add( valider );
			panneauBtn.add( annuler );

			pack();
			setVisible(true);
		}

		class ActionValider implements ActionListener {
			/**
			 * Validates hours 0-23 and minutes 0-59, then the date or days, and adds the new
			 * Programmation; parse errors and out-of-range values both end in erreurFormat.
			 */
			public void actionPerformed( ActionEvent e ) {
				try {
					// Simplified to letters and digits because the name goes into file names and
					// the programmation file.
					String nomProg = simpChaine( nom.getText() );
					int heureD = Integer.parseInt( heureDep.getText() );
					int minuteD = Integer.parseInt( minuteDep.getText() );
					int heureF = Integer.parseInt( heureFin.getText() );
					int minuteF = Integer.parseInt( minuteFin.getText() );
					int indChaine = chaine.getSelectedIndex();
					if( heureD <= 23 && heureF <= 23 && minuteD <= 59 && minuteF <= 59 && heureD >= 0 && heureF >= 0 && minuteD >= 0 && minuteF >= 0 ) {
						if( btnDate.isSelected() ) {
							int numJour = Integer.parseInt( jour.getText() );
							int numMois = Integer.parseInt( mois.getText() );
							int numAnnee = Integer.parseInt( annee.getText() );
							if( numMois <= 12 && numMois >= 1 ) {
								Calendar cal = Calendar.getInstance();
								// Day 1 is set first so that setting the month cannot roll over;
								// on the 31st, setting February would otherwise move into March.
								// getActualMaximum then gives the month's length, 29 for February
								// in a leap year.
								cal.set( Calendar.DATE, 1 );
								cal.set( Calendar.YEAR, numAnnee );
								cal.set( Calendar.MONTH, numMois - 1 );
								if( numJour <= cal.getActualMaximum(Calendar.DATE) && numJour >= 1 ) {
									if( enrAProg == null ) {
										// mois is passed zero-based, as Programmation and the
										// renderers expect.
										listeProgrammes.add( new Programmation( nomProg, indChaine, numJour, numMois - 1, numAnnee, heureD, minuteD, heureF, minuteF ) );
										majListeProg();
										sortir();
									}
									else {
										listeProgrammes.add( new Programmation( nomProg, enrAProg, heureF, minuteF ) );
										majListeProg();
										sortir();
									}
								}
								else {
									erreurFormat();
								}
							}
							else {
								erreurFormat();
							}
						}
						else {
							// Days are added as DAY_OF_WEEK numbers, 2 for Monday up to 1 for
							// Sunday.
							Vector jours = new Vector();
							if( lundi.isSelected() ) {
								jours.add( new Integer(2) );
							}
							if( mardi.isSelected() ) {
								jours.add( new Integer(3) );
							}
							if( mercredi.isSelected() ) {
								jours.add( new Integer(4) );
							}
							if( jeudi.isSelected() ) {
								jours.add( new Integer(5) );
							}
							if( vendredi.isSelected() ) {
								jours.add( new Integer(6) );
							}
							if( samedi.isSelected() ) {
								jours.add( new Integer(7) );
							}
							if( dimanche.isSelected() ) {
								jours.add( new Integer(1) );
							}
							listeProgrammes.add( new Programmation( nomProg, indChaine, jours, heureD, minuteD, heureF, minuteF ) );
							majListeProg();
							sortir();
						}
					}
					else {
						erreurFormat();
					}
				}
				catch( Exception f ) {
					System.out.println( f.toString() );
					erreurFormat();
				}
			}
		}

		class ActionSortir implements ActionListener {
			public void actionPerformed( ActionEvent e ) {
				sortir();
			}
		}
	}
}
