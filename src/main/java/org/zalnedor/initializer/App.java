/*
 * Runs a system-tray print helper. start launches an embedded Jetty server through EmbeddedJetty
 * and records its state, then builds the tray icon on the AWT event thread. The tray menu shows
 * the default printer and paper size, refreshed on each right-click, and opens a Swing dialog. The
 * dialog writes its choices as key=value lines to a settings file under the user's home, and
 * loadCustomFromFile reads them back into the public static fields, which serve as shared state.
 * Errors and info messages are appended to a log file in the same folder; if the server did not
 * report STARTED, the app shows a message, waits ten seconds and exits.
 */
package org.zalnedor.initializer;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Server;

public class App extends Application {
	/**
	 * First proxy the system selector returns for an https URI, set in addAppToTray; its string
	 * form is parsed to set the JVM proxy properties.
	 */
	public static Proxy proxy;
	/**
	 * Paper size the default printer's driver reports, in millimetres; null until the tray icon is
	 * first right-clicked.
	 */
	public static Double defaultWidth;
	public static Double defaultHeight;
	/**
	 * Size saved in the settings file, loaded by loadCustomFromFile; null while no file has been
	 * read. When present and positive, the menu shows it instead of the driver default.
	 */
	public static Double customWidth;
	public static Double customHeight; 
	/**
	 * Characters per line before a break, 50 unless the settings file has a "quebra" line.
	 */
	public static Double quebraDeLinha = new Double(50);
	/**
	 * Font size, 8 unless the settings file has a "fonte" line.
	 */
	public static Double fonteCustom = new Double(8);
	private Server server;
	/**
	 * Jetty state string captured in start; addAppToTray compares it with "STARTED" to decide
	 * whether to stay running.
	 */
	public String state;
	FadeTransition fadeTransition;
	public static TrayIcon trayIcon;
	/**
	 * The dialog's input fields are recreated each time the dialog opens; the combo box listener
	 * and the save step read these instance fields.
	 */
	public JFormattedTextField largura;
	public JFormattedTextField comprimento;
	public JFormattedTextField quebra;
	public JFormattedTextField fonte;
	public JCheckBox alerta;
	/**
	 * Loaded from the "alerta" line of the settings file and used as the checkbox's initial state.
	 */
	public static boolean alertActive = true; 

	@FXML
	@SuppressWarnings({ "rawtypes", "static-access" })
	public void start(Stage stage){
		try {
			// If this call throws, server and state stay null, and addAppToTray then takes its
			// not-started branch.
			this.server = EmbeddedJetty.doItVadia(new String[0]);
			System.out.println(server.getState());
			this.state = this.server.getState();
			System.out.println("tsete");
			this.fadeTransition = null;
		} catch (IOException e) {
			logError(e, "Err 3");
		} catch (Exception e) {
			logError(e, "Err 2");
		}
        // With implicit exit off, the JavaFX runtime keeps running although no stage is ever
        // shown, so the tray icon alone keeps the app alive.
        Platform.setImplicitExit(false);
        // AWT tray objects are built on the Swing event thread; the tray's actions hand work back
        // to the FX thread with Platform.runLater.
        SwingUtilities.invokeLater(()->{
			try {
				addAppToTray();
			} catch (URISyntaxException e) {
				logError(e, "Err 1");
			}
		});
	}
	
	@FXML
	@SuppressWarnings({ "rawtypes", "static-access" })
    private void addAppToTray() throws URISyntaxException {
 
        try {
        	// This property has to be set before the default ProxySelector is queried, so that the
        	// selector consults the operating system's proxy settings.
        	System.setProperty("java.net.useSystemProxies", "true");  
        	this.proxy = ProxySelector.getDefault().select(new URI("https://google.com")).get(0);
            // Proxy.toString gives "TYPE @ address" for a real proxy, so the text after "@ " split
            // on ":" yields host and port. For a direct connection it gives "DIRECT", indexOf
            // returns -1, the substring starts at index 1 and the result is "IRECT", which the
            // check below relies on.
            int inicio = proxy.toString().indexOf("@ ");
        	String[] arrayValores = proxy.toString().substring((inicio+2), (proxy.toString().length())).split(":");
            System.out.println("valor 1 proxy "+arrayValores[0].toString());
            System.out.println("valor 2 proxy "+arrayValores[0].toString());
        	
        	// The http and https properties are set together, or cleared together, so both schemes
        	// follow the same proxy choice.
        	if(!arrayValores[0].toString().equals("IRECT")){
        		System.out.println("Com proxy");
        		System.setProperty("http.proxyHost", arrayValores[0].toString());  
        		System.setProperty("http.proxyPort", arrayValores[1].toString());
        		System.setProperty("https.proxyHost", arrayValores[0].toString());  
        		System.setProperty("https.proxyPort", arrayValores[1].toString());
        	}else{
        		System.out.println("Sem proxy");
        		System.clearProperty("http.proxyHost");  
        		System.clearProperty("http.proxyPort");
        		System.clearProperty("https.proxyHost");  
        		System.clearProperty("https.proxyPort");
        	}
        	
            
            Toolkit.getDefaultToolkit();
            // With no tray support, the app exits here, because it has no other window to show.
            if (!SystemTray.isSupported()) {
                System.out.println("Sem suporte para bandeja do sistema.");
                Platform.exit();
                return;
            }
            
            final SystemTray tray = SystemTray.getSystemTray();
            java.net.URL imageURL = this.getClass().getClassLoader().getResource("teste.png");
            BufferedImage image = ImageIO.read(imageURL);
            
            // A throwaway TrayIcon reports the size the platform uses for tray icons; scaling to
            // that width with height -1 keeps the image's aspect ratio.
            Dimension trayIconSize = new TrayIcon(image).getSize();
            trayIcon = new TrayIcon(image.getScaledInstance(trayIconSize.width, -1, Image.SCALE_SMOOTH));
            // Clicking the icon itself (its action event) opens the printer control panel, the
            // same as the printer menu item.
            trayIcon.addActionListener((event -> {
            	Platform.runLater(() -> {
		    		openPrinterControl();
		    	});
            }));
            
            
            
            PrintService printer = PrintServiceLookup.lookupDefaultPrintService();
            final MenuItem printerItem = new MenuItem(printer != null ? printer.getName() : "sem impressora");
            printerItem.addActionListener((event -> {
            	Platform.runLater(() -> {
		    		openPrinterControl();
		    	});
            }));
            // Font.decode(null) returns the default font, so menu headers use its bold form.
            Font font = Font.decode(null).deriveFont(Font.BOLD);
            
            MenuItem titleItem = new MenuItem("Impressão direta PRINTLINK");
            MenuItem printerLabel = new MenuItem("Impressora padrão :");
            printerLabel.setFont(font);
            titleItem.setFont(font);
            MenuItem paperSizeLabel = new MenuItem("Tamanho do papel :");
           
            // Stays "sem tamanho" until the first right-click, when the mouse listener computes
            // the real label.
            MenuItem paperSize = new MenuItem("sem tamanho");
            paperSizeLabel.setFont(font);
            paperSize.setFont(font);
            paperSize.addActionListener((event -> {
            	Platform.runLater(() -> {
            		showPaperSizeDialog();
		    	});
            }));
            
            
            

            
            MenuItem exitItem = new MenuItem("Sair");
            // Stops the embedded server before removing the icon and ending the FX runtime.
            exitItem.addActionListener(event -> {
            	try {
					server.stop();
				} catch (Exception e1) {
					logError(e1, "Unable to init system tray 4");
				}
            	tray.remove(trayIcon);
                Platform.exit();
            });
            trayIcon.addMouseListener(new MouseAdapter()
            {
              public void mousePressed(MouseEvent event)
              {
            	  System.out.println(event.getButton());
            	  // Button 3 opens the popup, so the printer name and paper size are refreshed here
            	  // just before it shows, picking up a default printer changed while the app runs.
            	  if(event.getButton() == MouseEvent.BUTTON3){
            		  PrintService printer = PrintServiceLookup.lookupDefaultPrintService();
            		  System.out.println(printer != null ? printer.getName() : "sem impressora");
            		  printerItem.setLabel(printer != null ? printer.getName() : "sem impressora");
            		  
            		  
            		  try {
                          // The printer's default Media is put into an attribute set so that
                          // PrinterJob can derive a PageFormat matching that paper.
                          Media media = (Media) printer.getDefaultAttributeValue(Media.class);
                          PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
                          if (media != null) {
                            attributes.add(media);
                          } else {
                            // fallback media when the printer reports none
                            attributes.add(new Media(21) {
                              private static final long serialVersionUID = 1L;
                            });
                          }
                          PageFormat f = PrinterJob.getPrinterJob().getPageFormat(attributes);
                          
                          // PageFormat sizes are in 1/72 inch; the "Padrão Driver" preset shows them
                          // in millimetres, like the other presets and the saved size, rounded to the
                          // two decimals the dialog saves, so an A4 sheet gives 210 x 297.
                          defaultWidth = new Double(Math.round(f.getWidth()*2540/72)/100.0);
                          defaultHeight = new Double(Math.round(f.getHeight()*2540/72)/100.0);
                          
                          // A saved size takes priority: for example, a file with largura=80 and
                          // comprimento=40 shows "80,00 x 40,00 (Modificado)" in a comma-decimal
                          // locale, because String.format uses the default locale here.
                          if(customWidth!= null && customWidth > 0){
                        	 paperSize.setLabel((String.format("%.2f", customWidth)+" x "+String.format("%.2f", customHeight)+" (Modificado)"));
                        	 logInfo("tamanho vindo do pgf "+paperSize.getLabel());
                          }else
                          {
                        	 paperSize.setLabel((String.format("%.2f", defaultWidth)+" x "+String.format("%.2f", defaultHeight)+" (Padrão)"));
                        	 logInfo("tamanho criado pelo usuario "+paperSize.getLabel());
                          }
                          
                        } catch (Exception e) {
                        	logError(e,"erro na tratativa nova");
                        }
            	  }
                
              }
            });
            printerItem.setLabel(printer != null ? printer.getName() : "sem impressora");
            // Menu order: title, printer heading and name, paper heading and size, exit, with
            // separators between the groups.
            PopupMenu popup = new PopupMenu();
            popup.add(titleItem);
            popup.addSeparator();
            popup.add(printerLabel);
            popup.add(printerItem);
            popup.addSeparator();
            popup.add(paperSizeLabel);
            popup.add(paperSize);
            popup.addSeparator();
            popup.add(exitItem);
            
            trayIcon.setPopupMenu(popup);
            trayIcon.setToolTip("Impressão direta PRINTLINK");
              	// Either way the icon is added so the message balloon can be shown. A state other
              	// than STARTED, including the null left by a failed start, shows the error
              	// balloon, waits ten seconds so it can be read, then stops the server and ends the
              	// process.
              	if("STARTED".equals(state)){
        			tray.add(trayIcon);
        			trayIcon.displayMessage("Serviço de impressão direta disponível !", "Verifique na bandeja de seu sistema no canto inferior direito", TrayIcon.MessageType.INFO);
        			
              	}else{
    	    		tray.add(trayIcon);
    	    		trayIcon.displayMessage("Serviço de impressão ja está em execução !", "Verifique na bandeja de seu sistema no canto inferior direito", TrayIcon.MessageType.ERROR);
    	    		try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						logError(e,"Unable to init system tray 2");
					}
    	    		try {
						server.stop();
					} catch (Exception e) {
						logError(e,"Unable to init system tray 1");
					}
    		    	tray.remove(trayIcon);
    	            Platform.exit();
    				System.exit(0);
              	}
              	
        		// Loading the saved settings once at startup means the first right-click can
        		// already show the modified size.
        		loadCustomFromFile();
              	
            
        } catch (AWTException | IOException e) {
        	logError(e,"Unable to init system tray 2");
        }
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void showPaperSizeDialog() {
		 
		 Object[] options = {"Salvar opção", "Cancelar"};		
	     JComboBox tamanhosCombo;
	     // The list order fixes the combo indexes used further down.
	     List<String> tamanhosList = Arrays.asList("Padrão Driver", "Padrão 1", "Padrão 2", "Padrão 3", "Padrão 4", "Padrão customizado");
	     tamanhosCombo = new JComboBox(tamanhosList.toArray(new String[0]));
	     
	     // The listener runs for both the DESELECTED and SELECTED events of a change; SELECTED
	     // comes last, so the fields end up with the new item's size. It also runs when
	     // setSelectedIndex is called below, so largura and comprimento must exist before then.
	     tamanhosCombo.addItemListener(new ItemListener() {
		    public void itemStateChanged(ItemEvent arg0) {
		    	// Items are matched by substring: "Padrão 1" through "Padrão 4" hit the digit
		    	// branches. "Padrão Driver", or "Padrão customizado" with no saved size, falls to
		    	// the last branch, which shows the driver size with a dot decimal, for example
		    	// 210.00.
		    	if(arg0.getItem().toString().contains("1"))
			    {
			    	largura.setText("80");
			    	comprimento.setText("40");
			    }else if(arg0.getItem().toString().contains("2"))
			    {
			    	largura.setText("76");
			    	comprimento.setText("30");
			    }else if(arg0.getItem().toString().contains("3"))
			    {
			    	largura.setText("57");
			    	comprimento.setText("22");
			    }else if(arg0.getItem().toString().contains("4"))
			    {
			    	largura.setText("80");
			    	comprimento.setText("80");
			    }else if(arg0.getItem().toString().contains("customizado") && customWidth != null && customHeight != null)
			    {
			    	// Double.toString gives a dot decimal such as "80.0", which the US-locale
			    	// field format accepts.
			    	largura.setText(customWidth.toString());
			    	comprimento.setText(customHeight.toString());
			    }else
			    {
			    	largura.setText(String.format(Locale.US,"%.2f", defaultWidth));
			    	comprimento.setText(String.format(Locale.US,"%.2f", defaultHeight));
			    }
		    }
		});
	    
        alerta = new JCheckBox("Ativa / Desativa alerta do windows");
	    alerta.setSelected(alertActive);
	    
	    // All four fields share this one format, so a setting changed for one applies to all.
	    NumberFormat format = NumberFormat.getInstance(Locale.US);
	    // Locale.US means a dot decimal separator, with up to two fraction digits and no forced
	    // integer digit.
	    format.setMinimumFractionDigits(0);
	    format.setMaximumFractionDigits(2);
	    format.setMinimumIntegerDigits(0);
	    this.largura = new JFormattedTextField(format);
	    this.largura.setText("");
	    if(defaultWidth !=null)
	    	this.largura.setText(String.format(Locale.US,"%.2f",defaultWidth));
	    this.comprimento = new JFormattedTextField(format);
	    this.comprimento.setText("");
	    if(defaultHeight !=null)
	    	this.comprimento.setText(String.format(Locale.US,"%.2f",defaultHeight));	   
	    
	    // A saved, non-zero size overrides the driver default that was just filled in.
	    if(customWidth != null && customWidth != 0 && customHeight != null && customHeight != 0){
	    	this.largura.setText(customWidth.toString());
	    	this.comprimento.setText(customHeight.toString());
	    }
	    
	    // The combo starts at index 0, so selecting 0 fires no event and the text set above stays.
	    // With a saved 80 x 40 that differs from an A4 default of 210 x 297, index 1 is selected
	    // and the listener writes 80 and 40.
	    if((customWidth == null || customHeight == null) || (customWidth.equals(defaultWidth) && customHeight.equals(defaultHeight)))
	    {
	    	tamanhosCombo.setSelectedIndex(0); 
	    	
	    }
	    else{
	    	// Indexes follow the order of tamanhosList, and the sizes match the item listener's
	    	// presets; change all three together.
	    	if(customWidth ==  80 && customHeight == 40){
		    	tamanhosCombo.setSelectedIndex(1); 
		    }else if(customWidth ==  76 && customHeight == 30){
		    	tamanhosCombo.setSelectedIndex(2); 
		    }else if(customWidth ==  57 && customHeight == 22){
		    	tamanhosCombo.setSelectedIndex(3); 
		    }else if(customWidth ==  80 && customHeight == 80){
		    	tamanhosCombo.setSelectedIndex(4); 
		    }else{
		    	tamanhosCombo.setSelectedIndex(5); 
		    }
	    }
	    
	    this.quebra = new JFormattedTextField(format);
	    // intValue drops the fraction, so 50.0 shows as "50"; the font field below keeps its
	    // decimal, as in "8.0".
	    this.quebra.setText(String.valueOf(quebraDeLinha.intValue()));
	    
	    this.fonte = new JFormattedTextField(format);
	    this.fonte.setText(String.valueOf(fonteCustom));
	    
	    
	    	JPanel panel = new JPanel(new GridLayout(0, 1));
	    	panel.add(tamanhosCombo);
	        panel.add(new JLabel("Largura :"));
	        panel.add(largura);
	        panel.add(new JLabel("Comprimento :"));
	        panel.add(comprimento);
	        panel.add(new JLabel("Alerta de impressão recebida :"));
	        panel.add(alerta);
	        panel.add(new JLabel("Quantidade de caracteres antes da quebra (Padrão 50) :"));
	        panel.add(quebra);
	        panel.add(new JLabel("Tamanho da fonte  (Padrão 8) :"));
	        panel.add(fonte);

	    // Custom options make the buttons "Salvar opção" and "Cancelar", and the return value is
	    // the index of the button pressed; closing the dialog returns -1.
	    int result = JOptionPane.showOptionDialog(null, panel, "Tamanho do papel",
	            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
	            null, options, null);

	    // YES_OPTION is 0, the index of "Salvar opção" in options.
	    if (result == JOptionPane.YES_OPTION) {
	    	System.out.println(tamanhosCombo.getSelectedItem()+" "+largura.getText()+" "+comprimento.getText());
	      // Commas become dots so that Double can parse input typed with a comma decimal; empty
	      // line-break and font fields fall back to 50 and 8.
	      savePrinterConfig(new Double(largura.getText().replace(",", ".")), new Double(comprimento.getText().replace(",", ".")), (quebra.getText().length()>0)?(new Double(quebra.getText().replace(",", "."))): new Double(50),(fonte.getText().length()>0)?(new Double(fonte.getText().replace(",", "."))): new Double(8));
	    }
	    else {
	      System.out.println("Cancelled");
	    } 
		
	}
	
	private void savePrinterConfig(Double largura, Double comprimento, Double quebraLinha, Double fonteCustom ) {
		// Settings file location; the log file sits in the same database folder.
		Path filePath = ((Paths.get(System.getProperty("user.home"), "VHSYS", "database" )));
		File databaseFile = new File(filePath.toString() + File.separatorChar + "confs-impressora.txt");
		
			if (!databaseFile.exists()) {
			    BufferedWriter bw = null;
			    FileWriter fw = null;
					try {
						databaseFile.createNewFile();
						fw = new FileWriter(databaseFile , false);
						bw = new BufferedWriter(fw);
						// The file is rewritten, not appended, for example "largura=80.0",
						// "comprimento=40.0", "alerta=true", "quebra=50" and "fonte=8.0" on
						// CRLF-separated lines, with no trailing newline.
						bw.write("largura="+largura.toString());
						bw.write("\r\ncomprimento="+comprimento.toString());
						// The checkbox state is read from the dialog's field, so this method is
						// only reached after the dialog has built it.
						if(alerta.isSelected()){
							bw.write("\r\nalerta=true");
						}else{
							bw.write("\r\nalerta=false");
						}
						if(quebraLinha != null)
							bw.write("\r\nquebra="+quebraLinha.intValue());
						if(fonteCustom != null)
							bw.write("\r\nfonte="+fonteCustom);
						bw.flush();
						bw.close();
				} catch (IOException e1) {
					logError(e1,"segunda tratativa");
					// This return skips the reload at the end, so the static fields keep their
					// previous values.
					return;
				}
			}else{
				try{
					FileWriter fw = new FileWriter(databaseFile , false);
					BufferedWriter bw = new BufferedWriter(fw);
					bw.write("largura="+largura.toString());
					bw.write("\r\ncomprimento="+comprimento.toString());
					if(alerta.isSelected()){
						bw.write("\r\nalerta=true");
					}else{
						bw.write("\r\nalerta=false");
					}
					if(quebraLinha != null)
						bw.write("\r\nquebra="+quebraLinha.intValue());
					if(fonteCustom != null)
						bw.write("\r\nfonte="+fonteCustom);
					bw.flush();
					bw.close();
				}catch (Exception e) {
					logError(e,"primeira tratativa");
				}
			}
			// Reloading makes the static fields match what was just written, so the next menu
			// refresh and dialog show the new size.
			loadCustomFromFile();
	}
	
	/**
	 * Reads the settings file line by line into the static fields; a key missing from the file
	 * leaves that field unchanged, so defaults such as 50 and 8 survive older files.
	 */
	public static void loadCustomFromFile(){
		Path filePath = ((Paths.get(System.getProperty("user.home"), "VHSYS", "database" )));
		File databaseFile = new File(filePath.toString() + File.separatorChar + "confs-impressora.txt");
		try{
			if(databaseFile.exists()){
				BufferedReader br = new BufferedReader(new FileReader(databaseFile));
				String linha = null;
				while ((linha = br.readLine()) != null){
					// Keys are found with contains, and the value is everything after the first
					// "=", so "largura=80.0" gives 80.0.
					if(linha.contains("largura")){
						customWidth = new Double(linha.substring((linha.indexOf("=") + 1), linha.length()));
					}  
					if(linha.contains("comprimento")){
						customHeight = new Double(linha.substring((linha.indexOf("=") + 1), linha.length()));
					}
					if(linha.contains("alerta")){
						// new Boolean(String) is true only for "true", ignoring case; any other
						// value turns alerts off.
						alertActive = new Boolean(linha.substring((linha.indexOf("=") + 1), linha.length()));
					}
					if(linha.contains("quebra")){
						quebraDeLinha = new Double(linha.substring((linha.indexOf("=") + 1), linha.length()));
					}
					if(linha.contains("fonte")){
						fonteCustom = new Double(linha.substring((linha.indexOf("=") + 1), linha.length()));
						
					}
				}	
				br.close();
			}
		}catch (IOException e) {
			logError(e,"segunda tratativa");
		}
	}
	
	@SuppressWarnings("static-access")
	private void openPrinterControl() {
		try{
			// Runs the Windows printers control panel through cmd.exe, starting from the Program
			// Files folder.
			ProcessBuilder pb = new ProcessBuilder(
					"cmd.exe", "/c", "cd \"C:\\Program Files\\\" && control printers");
			
			// Merging stderr into stdout means a single loop drains all of the command's output.
			pb.redirectErrorStream(true);

			Process process = pb.start();
			BufferedReader reader =
					new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// Reading until end of stream waits until the process closes its output.
			while((line=reader.readLine()) !=null){
				System.out.println(line);
			}
		}catch(Exception e){
			logError(e);
		}
		
	}
	
	 /**
	  * Appends a timestamp, an ERRO marker and the stack trace to the shared log, creating the
	  * folder and then its database subfolder first.
	  */
	 void logError(Exception e) {
		Path pathToSetupFile = ((Paths.get(System.getProperty("user.home"), "VHSYS" )));
		Path filePath = ((Paths.get(System.getProperty("user.home"), "VHSYS", "database" )));
	    File dirTmp = new File(pathToSetupFile.toString());
	    if (!dirTmp.exists()) {
	      try {
	        // mkdir creates a single level, which is why the parent folder is made before the
	        // database folder.
	        dirTmp.mkdir();
	      }
	      catch (SecurityException se) {
	    	  se.printStackTrace();
	      } 
	    }
	    try{
		    File dirTmp2 = new File(filePath.toString());
		    if (!dirTmp2.exists()) {
		      try {
		        dirTmp2.mkdir();
		      }
		      catch (SecurityException se) {
		    	  se.printStackTrace();
		      } 
		    }
	    }catch(Exception error){
	    	logError(error);
	    }
		
		Date dataAgora = new Date();
		File arquivo = new File(Paths.get(System.getProperty("user.home")).toString() + File.separator + "VHSYS" + File.separator + "database" + File.separator + "error-impressora.log");
		PrintStream ps = null;
		
		try{
			if (!arquivo.exists()){
				arquivo.createNewFile();
			}
			e.printStackTrace();
			// Opened in append mode, so each error adds to the log instead of replacing it.
			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(arquivo, true)));
			ps.append(dataAgora.toString());
			ps.append("\r\n");
			ps.append("<-------ERRO------->");
			ps.append("\r\n");
		}catch(IOException e1){
			e1.printStackTrace();
		}
		if(ps != null){
			e.printStackTrace(ps);
			ps.close();
		}
	}
	
	/**
	 * Appends to the same log as the one-argument version, creating its folders when missing.
	 */
	static void logError(Exception e, String errorMsg) {
		Date dataAgora = new Date();
		File arquivo = new File(Paths.get(System.getProperty("user.home")).toString() + File.separator + "VHSYS" + File.separator + "database" + File.separator + "error-impressora.log");
		PrintStream ps = null;
		
		try{
			// mkdirs creates the base folder and its database subfolder in one call.
			arquivo.getParentFile().mkdirs();
			if (!arquivo.exists()) {
				arquivo.createNewFile();
			}
			e.printStackTrace();
			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(arquivo, true)));
			ps.append(dataAgora.toString());
			ps.append("\r\n");
			ps.append("<-------ERRO------->");
			ps.append("\r\n");
			ps.append("\r\n");
			// The caller's message is framed by arrows after the ERRO marker, ahead of the stack
			// trace.
			ps.append("<-------"+errorMsg+"------->");
			ps.append("\r\n");
		}catch(IOException e1){
			e1.printStackTrace();
		}
		if(ps != null){
			e.printStackTrace(ps);
			ps.close();
		}
	}
	
	/**
	 * Writes a timestamped INFO entry with the message to the same log as the error methods, with
	 * no stack trace.
	 */
	static void logInfo(String errorMsg) {
		Path pathToSetupFile = ((Paths.get(System.getProperty("user.home"), "VHSYS" )));
		Path filePath = ((Paths.get(System.getProperty("user.home"), "VHSYS", "database" )));
		File dirTmp = new File(pathToSetupFile.toString());
		if (!dirTmp.exists()) {
			try {
				dirTmp.mkdir();
			}
			catch (SecurityException se) {
				se.printStackTrace();
			} 
		}
		try{
			File dirTmp2 = new File(filePath.toString());
			if (!dirTmp2.exists()) {
				try {
					dirTmp2.mkdir();
				}
				catch (SecurityException se) {
					se.printStackTrace();
				} 
			}
		}catch(Exception error){
			error.printStackTrace();
		}

		Date dataAgora = new Date();
		File arquivo = new File(Paths.get(System.getProperty("user.home")).toString() + File.separator + "VHSYS" + File.separator + "database" + File.separator + "error-impressora.log");
		PrintStream ps = null;

		try{
			if (!arquivo.exists()){
				arquivo.createNewFile();
			}
			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(arquivo, true)));
			ps.append(dataAgora.toString());
			ps.append("\r\n");
			ps.append("<-------INFO------->");
			ps.append("\r\n");
			ps.append("\r\n");
			ps.append("<-------"+errorMsg+"------->");
			ps.append("\r\n");
		}catch(IOException e1){
			e1.printStackTrace();
		}
		if(ps != null)
			ps.close();
	}
	

	public static void main(String[] args) throws IOException, AWTException {
		// launch creates an App instance and calls start on the JavaFX application thread.
		launch(args);
	}
}
