/*
 * A REST controller that receives print requests as Base64 query parameters and sends them to the
 * system's default printer. The /EmitirNfe handler decodes plain text, and imprimir wraps it into
 * lines and prints a single stretched page; this class is also the Printable whose print callback
 * draws those lines. The /ImprimirDanfe handler decodes a URL, and doImpression fetches it, reads
 * the PDF address from the last line of the response, saves the PDF under the user home and prints
 * it with PDFBox. The decoded payload and the wrapped lines are instance fields shared between a
 * handler and the print callback, so the handlers are synchronized. The two static loggers append
 * to error-impressora.log in a folder under the user home.
 */
package org.zalnedor.controller;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.TrayIcon;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.printing.PDFPrintable;
import org.zalnedor.initializer.App;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*")
public class IndexController implements Printable {

	/**
	 * Filled from the example.message property and returned by both GET test endpoints.
	 */
	@Value("${example.message}")
	private String message;

	/**
	 * Rebuilt on every imprimir call so that it holds exactly one page, painted by this instance.
	 */
	private Book book ;
	/**
	 * 2.834646 is 72/25.4 rounded, the number of typographic points in one millimetre.
	 */
	public double fatorConverMMPt = 2.834646;
		
	/**
	 * The decoded request payload: text with "###" line separators for EmitirNfe, or a URL for
	 * ImprimirDanfe.
	 */
	private String conteudo =null;
	
	private		String[] linhas = null; 
 	/**
 	 * The wrapped lines in print order; imprimir fills this list and print draws it, so it must be
 	 * complete before printerJob.print() calls back.
 	 */
 	private		ArrayList<String> linhasImpressao = new ArrayList<String>(); 
 	/**
 	 * Total length of the kept lines, which imprimir adds to the paper height as points.
 	 */
 	private		int  	totalCaracteres =0;
 	private		int  	posicaoY=0;
	
	/**
	 * Time-only format, used for the tray notification text.
	 */
	private DateFormat dateFormat = SimpleDateFormat.getTimeInstance();
		
	/**
	 * Downloaded PDFs are saved here, as a number from 0 to 14 followed by ".pdf".
	 */
	public static  Path folderNotas = Paths.get(System.getProperty("user.home"), "VHSYS", "notas-fiscais-consumidor"); 
	public static final char SEPARATOR = File.separatorChar;
	
	
	
	@RequestMapping(value = "/", method = RequestMethod.GET)
	public @ResponseBody String showIndex() {
		System.out.println("chega");
		return message;
	}
	
	@RequestMapping(value = "/teste", method = RequestMethod.GET)
	public @ResponseBody String showTeste() {
		System.out.println("chega");
		return message;
	}
	
	@CrossOrigin(origins = "*")
	@RequestMapping(value = "/EmitirNfe", method = RequestMethod.GET)
	public synchronized @ResponseBody String EmitirNfe(@RequestParam("valor") String base64) {
		try {
			// The tray message, which shows when the request arrived, appears only when
			// App.alertActive is set.
			if (App.alertActive) {
				App.trayIcon.displayMessage("Impressão recebida", "Horário "+dateFormat.format(new Date()), TrayIcon.MessageType.INFO);
			}
			
			
			// Example: the parameter "T2k=" decodes to the two bytes of "Oi".
			byte[] decodedBytes = Base64.decodeBase64(base64.getBytes());
			String decodedQuery = new String(decodedBytes, "UTF-8"); 

			System.out.println(decodedQuery);
			
			
			conteudo = decodedQuery;
			logInfo(conteudo);
			imprimir();
			
			
			System.out.println(decodedQuery);

		} catch (Exception e) {
			logErro(e, "erro no imprimir");

		}
		// The script focuses the window and then closes it, which ends the browser tab or popup
		// that made the request.
		return "<script type=\"text/javascript\">this.focus();self.opener=this;self.close();</script>";

	}
	

	
	


	@CrossOrigin(origins = "*")
	@RequestMapping(value = "/ImprimirDanfe", method = RequestMethod.GET)
	public synchronized @ResponseBody  ResponseEntity<Object>  ImprimirDanfe(@RequestParam("valor") String base64) {
		try {
			if (App.alertActive) {
				App.trayIcon.displayMessage("Impressão recebida", "Horário "+dateFormat.format(new Date()), TrayIcon.MessageType.INFO);
			}

			byte[] decodedBytes = Base64.decodeBase64(base64.getBytes("UTF-8"));
			String decodedQuery = new String(decodedBytes, "UTF-8");  

			System.out.println(decodedQuery);

			conteudo = decodedQuery;
			logInfo(conteudo);
			doImpression();
			System.out.println(decodedQuery);

			return ResponseEntity.status(HttpStatus.OK).body(null);
		} catch (Exception e) {

			logErro(e, "erro no imprimir PDF");
		}
		return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(null);

	}

	
	
	
	/**
	 * Splits conteudo on "###" and wraps each line to at most App.quebraDeLinha characters. It
	 * sizes the paper from either the custom App dimensions or the printer's default page, plus
	 * extra height, and prints a one-page Book. The print method below is invoked during
	 * printerJob.print() to draw the lines.
	 */
	public void imprimir(){
		try{
			
			java.awt.print.PrinterJob printerJob = java.awt.print.PrinterJob.getPrinterJob();
			//validar se encontrou a impressora
			if(printerJob == null){
				logInfo( "PrinterJob.getPrinterJob() nulo");
			}
			PrintService service = PrintServiceLookup.lookupDefaultPrintService();
			// The later setPageable(book) call sets the document that is actually printed.
			printerJob.setPrintable(this); 
			//validar se não encontrou a impressora
			if(service  == null){
				logInfo( "PrintServiceLookup.lookupDefaultPrintService() nulo");
				return;
			}
			//verifica a mídia padrão da impressora
			Media mediaEmbutid = (Media) service.getDefaultAttributeValue(Media.class);
			PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet(); 
			if (mediaEmbutid  != null) {
				logInfo("Encontrou midia");
				printRequestAttributeSet.add(mediaEmbutid );  
			}else{
				logInfo("Midia default 21");
				printRequestAttributeSet.add( new Media(21) {
					private static final long serialVersionUID = 1L;
				});
			}
			// This format comes from a separate PrinterJob; only its width and height are used,
			// and only when no custom size is set.
			PageFormat pf = PrinterJob.getPrinterJob().getPageFormat(printRequestAttributeSet);
			book =new Book();
			PageFormat p = new PageFormat();
			Paper paper = new Paper();

			// Reset before each job so that lines from the previous request are not printed again.
			this.linhasImpressao = new ArrayList<String>();				
			this.totalCaracteres = 0;
			
 			// Example: "A###B" gives ["A","B"], and a trailing "###" adds nothing because split
 			// drops trailing empty strings.
 			linhas = conteudo.split("###");
			for(int x =1;x <=linhas.length;x++){
				
				// Lines at least App.quebraDeLinha characters long are wrapped; shorter lines are
				// kept whole after their trailing whitespace is trimmed.
				if(linhas[x-1].length()>=App.quebraDeLinha){
					// quebra a linha em pedaços de até App.quebraDeLinha caracteres, preferindo cortar em espaços
 					ArrayList<String> linhasPadrao = new ArrayList<String>();		
 					// The first alternative takes 1 to N characters that end at whitespace or at
 					// the end of the input, so cuts fall after a space; the second cuts hard at N
 					// when no space is in reach. With N=10, "abc defgh ijklmno" gives "abc defgh
 					// ", then "ijklmno", then an empty match at the end. DOTALL lets the dot match
 					// embedded line breaks.
 					Matcher m = Pattern.compile("(.{1,"+App.quebraDeLinha.intValue()+"}(?:\\s|$))|(.{0,"+App.quebraDeLinha.intValue()+"})", Pattern.DOTALL).matcher(linhas[x-1].replaceAll("\\s+$", "")); 
 					while (m.find()) linhasPadrao.add(m.group());
 					
 					
 					for (int y = 1; y <= linhasPadrao.size(); y++) {
 						// Blank pieces, such as the empty final match, are only echoed to the
 						// console and are not printed.
 						if(linhasPadrao.get(y - 1).trim().length()>0){
 							// CR and LF are removed because drawString renders a single line; the
 							// length counted includes a kept trailing space.
 							this.linhasImpressao.add(linhasPadrao.get(y - 1).replace("\n", "").replace("\r", ""));
 							this.totalCaracteres = this.totalCaracteres + linhasPadrao.get(y - 1).length(); 
 						}else{
 							System.out.println( "Linha c :"+linhasPadrao.get(y - 1));
 						}
						
					}
				}else{
					this.linhasImpressao.add(linhas[x-1].replaceAll("\\s+$", "").replace("\n", "").replace("\r", ""));
					// The length is counted before CR and LF are removed, so embedded breaks still
					// add height.
					this.totalCaracteres = this.totalCaracteres + linhas[x-1].replaceAll("\\s+$", "").length();
				}
				
			}
			// The character count is used directly as extra paper height in points. For example,
			// 300 characters make the page 300 points, about 106 mm, longer.
			int altura = this.totalCaracteres;
			System.out.println(altura);
			// The custom size is used only when both App.customHeight and App.customWidth are set
			// and positive; otherwise the printer's page size is used.
			if(App.customHeight!=null && App.customHeight>0 && App.customWidth!=null && App.customWidth>0){
				// converte milímetros para pontos
				double largura= (App.customWidth*72)/25.4;
				double comprimento= (App.customHeight*72)/25.4;
				paper.setSize(largura, comprimento+altura);
				// The imageable origin of (-10,-10) is the translation print applies, so text
				// drawn at x=10 lands at the paper's left edge.
				paper.setImageableArea(-10, -10, largura, comprimento+altura);
				
				p.setPaper(paper);
				book.append(this,p);
				printerJob.setPageable(book);
				printerJob.print(); 
			}else{
				paper.setSize(pf.getWidth(), pf.getHeight()+altura);
				paper.setImageableArea(-10, -10, pf.getWidth(), pf.getHeight()+altura);
				p.setPaper(paper);
				book.append(this,p);
				printerJob.setPageable(book);
				printerJob.print();
				
			}
			
			
			
		}catch(Exception e){
			logErro(e, "erro no imprimir");
			
		}
		
		
	}

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		try{
				Graphics2D g2 = (Graphics2D) g;  
				System.out.println(this.getClass().getProtectionDomain().getCodeSource().getLocation( ));
			       java.net.URL url  = this.getClass().getProtectionDomain().getCodeSource().getLocation( );
			       
			       // Decoded so that escapes such as %20 in the code location become real
			       // characters before the path is used as a file name.
			       String jarPath = URLDecoder.decode(url.getPath(), "UTF-8" );
			       logInfo(url.getPath()); 
			       java.awt.Font fonte=null ;
			       
			       // The font is looked up in this order: the database/fonts folder under the user
			       // home, then a classpath resource when the code location contains "classes",
			       // then a file next to the jar.
			       File fontePath = new File(Paths.get(System.getProperty("user.home")+ File.separatorChar+"VHSYS"+File.separatorChar+"database"+File.separatorChar+"fonts"+File.separatorChar  ).toString()+File.separatorChar+"DejaVuSansMono.ttf");
		            if (fontePath.exists()){
		            	logInfo("Rodando do Instalador fonte na pasta VHSYS"); 
		            	fonte = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT,  fontePath );           	
		            }else  if(url.getPath().contains("classes")){  
		            	  InputStream input = getClass().getClassLoader().getResourceAsStream("DejaVuSansMono.ttf"); 
		            	  logInfo("Rodando do Eclipse"); 
		            	  fonte = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, input);
		                  
		             }else{
		            	  logInfo("Rodando do Instalador");
		            	  // Drops the URL path's leading '/' and cuts at the last '/'. For
		            	  // example, "/C:/app/agent.jar" becomes "C:/app/DejaVuSansMono.ttf".
		            	  String path2 = jarPath.substring(1, jarPath.lastIndexOf('/'))+"/DejaVuSansMono.ttf";
		            	  logInfo(path2); 
		            	  File fontFile = new File(path2); 
		            	  if (fontFile.exists()){
		            		  fonte = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(path2));
		            	  }else{
		            		  // fonte stays null here, so deriveFont below throws and the catch
		            		  // logs "erro no print".
		            		  logInfo(path2); 
		            		  logInfo("Não foi possível encontrar arquivo de Fonte"); 
		            		               
		            	  }
		            	  
		            	  
		                  
		             }
		              // Moves the origin to the imageable corner that imprimir set on the paper.
		              g2.translate(pf.getImageableX(), pf.getImageableY());  
			              
						logInfo("Tamanho da fonte "+7); 
						g2.setFont(fonte.deriveFont(java.awt.Font.PLAIN, App.fonteCustom.floatValue()));
						 
					      for (int x = 1; x <= this.linhasImpressao.size(); x++) { 
					    	  if(x==1){ 
					    		  posicaoY=20;					    		  
					    	  }else{					    		  
					    		  posicaoY = (10*x) +10;
					    		  
					    	  }
					    		  g2.drawString(this.linhasImpressao.get(x-1), 10 , posicaoY);
					    	  
	  				}   
					      return PAGE_EXISTS;
						

		}catch(Exception e){
			logErro(e, "erro no print");
			return PAGE_EXISTS;			
		}
	     
	}

	
	/**
	 * Prints the stack trace to the console and appends a timestamp, an ERRO marker, texto and the
	 * stack trace to error-impressora.log, creating the folders if they are missing. Failures
	 * inside it are only printed, never rethrown, so callers can use it from catch blocks.
	 */
	static  void logErro( Exception e, String texto){
		Path folder = Paths.get(System.getProperty("user.home"), "VHSYS");
		Path folderBD = Paths.get(System.getProperty("user.home"), "VHSYS" , "database");

	    File directory = new File(folder.toString());
	    if (!directory.exists()) {
	        try {
	            // mkdir creates only one level, so the parent folder has to exist before the
	            // database folder below it can be made.
	            directory.mkdir();
	        } catch (SecurityException se) {
	        	se.printStackTrace();
	        }
	    }
	  try{
		  directory = new File(folderBD.toString());
		   if (!directory.exists()) {
			        try {
			            directory.mkdir();
			        } catch (SecurityException se) {
			        	se.printStackTrace();
			        }
			    }
	  }catch(Exception ex){
		  ex.printStackTrace();
	  }
	   Date dataAtual = new Date(); 
	    
	    File file =  new File(Paths.get(System.getProperty("user.home") ).toString() + File.separatorChar+"VHSYS"+File.separatorChar+"database"+File.separatorChar+"error-impressora.log");
	    PrintStream fileStream = null;
		try {
			
			if(!file.exists())          file.createNewFile();
		      e.printStackTrace();
		      // Opened in append mode (true), so each call adds to the log instead of replacing
		      // it.
		      fileStream  = new PrintStream(new BufferedOutputStream(new FileOutputStream(file, true) ));
		      fileStream .append(dataAtual.toString());
		      fileStream.append("\r\n");
		      fileStream.append("<-------ERRO------->");
		      fileStream.append("\r\n");
		      fileStream.append("\r\n");
		      fileStream.append("<-------"+texto+"------->");
		      fileStream.append("\r\n");
			
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	   
	    if(fileStream != null){
	    	// The trace follows the header, and close flushes the buffered stream. If the file
	    	// could not be opened, the trace reaches only the console.
	    	e.printStackTrace(fileStream);
	    	fileStream.close();
	    }
		
		
	    
	}
	

	/**
	 * Metodo usado para gravar mensagens de informação no arquivo error-impressora.log
	 * 
	 * @param texto  mensagem impressa no console e gravada no arquivo error-impressora.log
	 */
	static  void logInfo( String texto){
		Path folder = Paths.get(System.getProperty("user.home"), "VHSYS");
		Path folderBD = Paths.get(System.getProperty("user.home"), "VHSYS" , "database");
		// The message is echoed to the console before any file work, so it shows even when the log
		// file cannot be written.
		System.out.println(texto);
	    File directory = new File(folder.toString());
	    if (!directory.exists()) {
	        try {
	            directory.mkdir();
	        } catch (SecurityException se) {
	        	se.printStackTrace();
	        }
	    }
	  try{
		  directory = new File(folderBD.toString());
		   if (!directory.exists()) {
			        try {
			            directory.mkdir();
			        } catch (SecurityException se) {
			        	se.printStackTrace();
			        }
			    }
	  }catch(Exception ex){
		  ex.printStackTrace();
	  }
	   Date dataAtual = new Date(); 
	    
	    File file =  new File(Paths.get(System.getProperty("user.home") ).toString() + File.separatorChar+"VHSYS"+File.separatorChar+"database"+File.separatorChar+"error-impressora.log");
	    PrintStream fileStream = null;
		try {
			
			if(!file.exists())          file.createNewFile();
		      // Writes the same layout as logErro, with an INFO marker and no stack trace.
		      fileStream  = new PrintStream(new BufferedOutputStream(new FileOutputStream(file, true) ));
		      fileStream .append(dataAtual.toString());
		      fileStream.append("\r\n");
		      fileStream.append("<-------INFO------->");
		      fileStream.append("\r\n");
		      fileStream.append("\r\n");
		      fileStream.append("<-------"+texto+"------->");
		      fileStream.append("\r\n");
			
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	    
	    if(fileStream != null)
	    	fileStream.close();
		
		
	    
	}
	

	/**
	 * Calls the URL held in conteudo, treats the last response line as the PDF address, saves the
	 * PDF into folderNotas and prints it on the default service with PDFBox. Failures are logged
	 * under the tags "57", "58" or "55" and never reach the caller.
	 */
	public void doImpression() {
		try {
			File myFile = new File(folderNotas.toString());
			if (!myFile.exists()) {
				myFile.mkdir(); 
			}
			
			try {
				// n is between 0 and 14, so only fifteen file names are used, and an older file
				// with the same number is overwritten.
				Random rand = new Random();
				int n = rand.nextInt(15);
					// The marker is joined with '&' and changes conteudo itself.
					conteudo = conteudo +"&imprimirLocal=Sim";
					System.out.println("URL antes de baixar \n"+conteudo);
					
					logInfo("URL antes de baixar \n"+conteudo);
					
					
					
					// Only http and https addresses get past criarUrlHttp.
					URL url = criarUrlHttp(conteudo);
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

					String saida = null;
					String lastline=null;
					// a última linha da resposta é a URL do PDF
					while ((saida = in.readLine()) != null) {
						System.out.println(saida);
						logInfo(saida);
						// Only the last line is kept; with an empty response lastline stays null,
						// so the next URL check throws and the error is logged under "58".
						lastline = saida;
					}
					in.close();
					System.out.println("Retorno "+lastline);
					logInfo("Retorno "+lastline);
					URL urlFile = criarUrlHttp(lastline);
					
					if (saveFile(urlFile, myFile.toString()+SEPARATOR+n+".pdf")) {

						try {
							PrintService service = PrintServiceLookup.lookupDefaultPrintService();
							Media printerMedia = (Media) service.getDefaultAttributeValue(Media.class);
							
							PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();

						    if (printerMedia != null) {
						        printRequestAttributeSet.add(printerMedia);
						    }else{
						    	// A missing default media is logged as an error, but printing
						    	// continues with a Media of value 21.
						    	logErro(new Exception("Impressora configurada de forma errada sem defaultPrintService"), "57");
						    	printRequestAttributeSet.add( new Media(21) {
									private static final long serialVersionUID = 1L;
								});
						    }
						    
						    
							java.awt.print.PrinterJob printerJob = java.awt.print.PrinterJob.getPrinterJob();
							
							// The page format follows the printer's media and is passed along with
							// the PDFPrintable.
							java.awt.print.PageFormat pf =printerJob.getPageFormat(printRequestAttributeSet);

						    DocPrintJob docPrintJob = service.createPrintJob();
						    
						    PDDocument document =	PDDocument.load(new File(myFile.toString()+SEPARATOR+n+".pdf"));
							// The job is bound to the same default service that supplied the
							// media.
							printerJob.setPrintService(docPrintJob.getPrintService());
							printerJob.setPageable(new PDFPageable(document));
							printerJob.setPrintable(new PDFPrintable(document), pf); 

						    
						    try {
						    	printerJob.print();   
						    } finally {
						    	// The document is closed after print returns or throws.
						    	document.close();
						    }
						} catch (Exception e) {
							logErro(e, "57");
							System.out.println("[FAIL]"+e);
						}
					
					   

					} else {

						System.out.println("[FAIL] - download fail");

					}

				

			} catch (Exception e) {
				logErro(e, "58");
				System.out.println("[FAIL]"+e);
				
			}
		} catch (Exception e) {
			logErro(e, "55");
			
		}

	}
	/**
	 * Parses the address and accepts only the http or https protocols, in any letter case. For
	 * example, "file:/x" raises MalformedURLException.
	 */
	private static URL criarUrlHttp(String endereco) throws MalformedURLException {
		URL url = new URL(endereco);
		String protocolo = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocolo) && !"https".equalsIgnoreCase(protocolo)) {
			throw new MalformedURLException("Protocolo não suportado: " + protocolo);
		}
		return url;
	}

	/**
	 * Copies the stream into fileName in 1024-byte chunks, truncating any existing file. It
	 * returns true when the copy completes, and I/O failures propagate as exceptions instead.
	 */
	public static boolean saveFile(URL fileUrl, String fileName) throws IOException {
		int bytesRead = 0;
		System.out.println("[OK] - open");
		
		InputStream istream = fileUrl.openStream();
	
		FileOutputStream fout = new FileOutputStream(new File(fileName));

		System.out.println("[OK] - reading file...");
		final int endOfStream = -1;
	    byte[] b = new byte[1024];

		// read returns -1 only at the end of the stream, so every chunk read before that is
		// written.
		while ((bytesRead = istream.read(b)) > endOfStream) {
			fout.write(b, 0, bytesRead);
		}
		fout.close();
		istream.close();
		System.out.println("[OK] - downloaded");
		return true;

	}
	
	
}
