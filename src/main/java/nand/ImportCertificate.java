/*
 * Copies a certificate chain into an existing Java keystore. The chain comes either from a TLS
 * server's handshake or from an entry in another keystore file. main parses "-flag value"
 * arguments with parseArgs and reads required values through validate. It picks the source mode by
 * whether -src names an existing file: in server mode getHost and getPort split "host:port" and a
 * trust-all socket reads the peer chain, and in file mode the chain is read under the destination
 * alias. After printCert shows the chain, each certificate is written into the destination
 * keystore, and any failure prints a message and exits with status 1.
 */
package nand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ImportCertificate {

	
	/**
	 * Mode shared by the branches of main; it is set from -src before any of them run, so SERVER
	 * is only the starting value.
	 */
	static int IMPORT_TYPE = ImportCertificate.SERVER;
	final static int SERVER = 0;
	final static int FILE=1;

	
	
	public static void main(String[] args) {
		
	
		String host = "www.verisign.com";
		int port = 443;
		String destkeystoreFile = "test.jks";
		String destPassword = "changeit";
		String alias = "myalias";
		
		String srcKeystore = "";
		String srcpassword = "";
		
		try{
			
			Map<String,List<String>> params = parseArgs(args);
			
			// -src is required; an existing regular file selects FILE mode, and anything else,
			// including a path to a missing file, is treated as a server address.
			String source = validate("src", params);
			File file = new File(source);
			if(file.isFile()){
				IMPORT_TYPE=FILE;
			}else{
				IMPORT_TYPE=SERVER;
			}
			
			
			if(IMPORT_TYPE==SERVER){
				
				// -p is appended as a port, so "-src example.com -p 8443" becomes
				// "example.com:8443"; without -p the -src text itself must carry ":port".
				if(checkParam("p", params))
					source = source + ":" + validate("p", params);
				// getHost yields null when the combined text has no colon, which ends the run with
				// usage.
				host = getHost(source);
				
				if(host==null){
					System.out.println("\nHost not specified or is invalid: " + host + "\n\n");
					 printUsage(null);
					System.exit(1);
				}
				
				port = getPort(source);
				
				if(port==-1){
				
					System.out.println("\nPort not specified or is invalid port specified for " + host + "\n\n");
					 printUsage(null);
					System.exit(1);
					
				}
				IMPORT_TYPE = SERVER;
			}else if (IMPORT_TYPE==FILE){
				srcKeystore = source;
				if(checkParam("srcpwd", params))
					srcpassword = validate("srcpwd", params);
				IMPORT_TYPE=FILE;
			}else{
				System.out.println("\nUnsupported import type: " + source);
				 printUsage("import_type");
				System.exit(1);
			}
			
			// -ks, -a and -pwd are each required; a missing one prints usage and exits before any
			// network or keystore access.
			destkeystoreFile = validate("ks", params);
			alias = validate("a", params);
			destPassword = validate("pwd", params);
			
			
			Certificate[] certs = null;
			// Attempt to fetch the certificates from SSL connection
			if(IMPORT_TYPE==SERVER){
				try{
					SSLSocketFactory f = createTrustAllSslSocketFactory();
					
					System.out.println("Connecting to server " + host + ":" + port);
					// The handshake must finish before getPeerCertificates is read, and the
					// trust-all factory lets it finish for self-signed or unknown chains.
					SSLSocket socket = (SSLSocket) f.createSocket(host, port);
					socket.startHandshake();
					certs = socket.getSession().getPeerCertificates();
					
				}catch (Exception e){
					System.out.println("\nUnable to fetech certificates from server " + host + ":" + port +"\n\n");
					e.printStackTrace();
					System.exit(1);
				}
			}else if (IMPORT_TYPE == FILE){
			
				try{
					System.out.println(source);
					FileInputStream is = new FileInputStream(srcKeystore);					
					KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());					
					keystore.load(is, srcpassword.toCharArray());
					
					// The source entry is looked up under the destination alias from -a, so both
					// keystores use one name; null means no such entry or no chain held for it.
					certs = keystore.getCertificateChain(alias);
					
					System.out.print(certs);
					if(certs==null || certs.length==0){
						System.out.println("\nNo public certificates to import fron " + srcKeystore + "\n\n");
						System.exit(1);
					}
				}catch(Exception e){
					System.out.println("\nUnable to read certificates from keystore " + srcKeystore + "\n\n");
					e.printStackTrace();
					System.exit(1);
				}
			}
			
			printCert(certs);
			
			// Load the destination keystore.
			FileInputStream is = new FileInputStream(destkeystoreFile);
			// The stream just above requires the destination file to exist already; if it is
			// missing, the exception reaches the outer handler and the run ends.
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			try{				
				keystore.load(is, destPassword.toCharArray());
				is.close();
			}catch(Exception e){
				System.out.println("\nUnable to load keystore file " + destkeystoreFile	+ "\n\n");
				e.printStackTrace();
				System.exit(1);
			}
			
			try{
				// The first certificate keeps the plain alias and later ones get a suffix, so a
				// three-certificate chain under "site" becomes "site", "site-1" and "site-2"; an
				// existing trusted-certificate entry of the same name is overwritten.
				for(int i = 0; i < certs.length; i++)
					keystore.setCertificateEntry(i == 0 ? alias : alias + "-" + i, certs[i]);
					
				// Opening the output truncates the file, and store then writes the whole keystore,
				// old entries included, under the same password.
				FileOutputStream out = new FileOutputStream(destkeystoreFile);
				keystore.store(out, destPassword.toCharArray());
				out.close();
			}catch(Exception e){
				System.out.println("\nUnable to store certificate in keystore file" + destkeystoreFile + "\n\n");
				e.printStackTrace();
				System.exit(1);
			}
			
			System.out.println("\nSuccessfully imported certificates\n");
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}	
		
	}
	
	
	
	
	/**
	 * Splits on every colon and returns the first piece; "example.com:443" gives "example.com",
	 * while "example.com" alone gives null.
	 */
	private static String getHost(String source){
		
		String[] tokens = source.split(":");
		
		if(tokens.length < 2)
			return null;
		
		return tokens[0];
	}
	
	/**
	 * Reads the last colon-separated piece, so "example.com:443:8443" gives 8443; a missing or
	 * non-numeric piece gives -1 instead of throwing.
	 */
	private static int getPort(String source) throws Exception{
		
		String[] tokens = source.split(":");
		
		if(tokens.length < 2 )
			return -1;
		
		try {
			return Integer.parseInt(tokens[tokens.length-1]);
		}catch(Exception e){
			return -1;
		}
	}

	/**
	 * Stricter than getPort: the text must hold exactly one colon, and a non-numeric port throws
	 * NumberFormatException.
	 */
	private static int getPortFromHost(String source) throws Exception{
		
		String[] tokens = source.split(":");
		
		if(tokens.length == 2)
		return Integer.parseInt(tokens[1]);
		
		throw new Exception("Invalid SSL URL" + source);
	}
	
	// Accepts any server certificate so that untrusted chains can still be fetched for import.
	private static SSLSocketFactory createTrustAllSslSocketFactory() throws Exception {
		 
		// Both check methods return without throwing, which is how every chain passes, and no
		// accepted issuers are advertised.
		TrustManager[] byPassTrustManagers = new TrustManager[] { new X509TrustManager() {
		 
		        public X509Certificate[] getAcceptedIssuers() {
		            return new X509Certificate[0];
		        }
		 
		        public void checkClientTrusted(X509Certificate[] chain, String authType) {
		        }
		 
		        public void checkServerTrusted(X509Certificate[] chain, String authType) {
		        }
		    } };
		 
		    SSLContext sslContext = SSLContext.getInstance("TLS");
		    sslContext.init(null, byPassTrustManagers, new SecureRandom());
		 
		    return sslContext.getSocketFactory();
		}
	
	private static int validateInt(String str, Map<String, List<String>> params ){
		
		return validateInt(str, params, true);
	}
	
	/**
	 * Same presence rules as validate, but the value goes through Integer.parseInt, which throws
	 * on non-numeric text; with validate false a missing value gives -1.
	 */
	private static int validateInt(String str, Map<String, List<String>> params , boolean validate){
		
		if(!params.containsKey(str) || params.get(str).isEmpty() || params.get(str).get(0).isEmpty()){
			
			if(validate)
			{
				printUsage(str);
				System.exit(1);
				return -1;
			}
			return -1;
		}
				
		return Integer.parseInt(params.get(str).get(0));
	}
	
	private static boolean checkParam(String param, Map<String, List<String>> params){
		
		// Checks only that the flag is present; "-p" with no following value passes here and is
		// then rejected by validate.
		return params.containsKey(param);
		
	}
	
	private static String validate(String str, Map<String, List<String>> params ){
		
		return validate(str, params, true);
	}
	
	/**
	 * A value counts as missing when the flag is absent, has no following token, or its first
	 * token is empty; only the first token is returned. With validate false the caller gets null
	 * instead of an exit.
	 */
	private static String validate(String str, Map<String, List<String>> params , boolean validate){
		
		if(!params.containsKey(str) || params.get(str).isEmpty() || params.get(str).get(0).isEmpty()){
			
			if(validate)
			{
				printUsage(str);
				System.exit(1);
				return null;
			}
			return null;
		}
				
		return params.get(str).get(0);
	}
	
	
	private static void printUsage(String param){
		if(param!=null)
		System.out.println("\nMissing value for argument: -" + param+"\n");
		System.out.println("Usage:" );
		System.out.println("\t -src <IP/DNS of server listening on SSL or Source keystore file name.>");

		System.out.println("\t -p <ssl port if -source is of server>");
		System.out.println("\t -srcpwd <Source keystore password if -src is a keystore file>");
		System.out.println("\n\t -ks <Destination keystore file>");
		System.out.println("\t -pwd <Destination keystore password>");
		System.out.println("\t -a <Alias to use in destination keystore. Same alias is used when copying from source keystore>");

	}
	
	
	/**
	 * Each token starting with '-' opens a new value list under its name minus the dash, and later
	 * plain tokens join it, so "-src h -p 443" yields {src=[h], p=[443]}. A repeated flag replaces
	 * its earlier values, and a plain token before any flag, or a lone "-", ends the process.
	 */
	private static Map<String, List<String>> parseArgs(String[] args) {
		
		Map<String, List<String>> params = new HashMap<String, List<String>>();

	    List<String> options = null;
	    for (int i = 0; i < args.length; i++) {
	        String a = args[i];

	        if (a.charAt(0) == '-') {
	            if (a.length() < 2) {
	                System.err.println("Error at argument " + a);
	                System.exit(1);
	            }

	            options = new ArrayList<String>();
	            params.put(a.substring(1), options);
	        }
	        else if (options != null) {
	            options.add(a);
	        }
	        else {
	        	System.err.println("Illegal parameter usage");
	        	System.exit(1);
	        }
	    }
	    
	   return params;
	}
	
	
	
	
	/**
	 * Only expiry is caught; a not-yet-valid certificate throws out to main's outer handler, which
	 * ends the run before anything is stored. Non-X509 certificates are printed without a date
	 * check.
	 */
	private static void printCert(Certificate[] certs) throws CertificateNotYetValidException{
	
		System.out.println("Certs retrieved: " + certs.length);
		for(Certificate cert: certs){
			
			 System.out.println("Certificate is: " + cert);
	          if(cert instanceof X509Certificate) {
	          
	              try {
	                  ((X509Certificate) cert).checkValidity();
	                  System.out.println("Certificate is active for current date");
	              } catch(CertificateExpiredException cee) {
	                  System.out.println("Certificate is expired");
	              }
	          }
		}
	}
}
