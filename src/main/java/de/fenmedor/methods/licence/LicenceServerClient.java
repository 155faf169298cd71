/*
 * Contacts the licence server named in ModelerSettings over a plain TCP socket, sends a licence
 * request and stores the licence text it gets back. connect first fills the static licenceInfo
 * fields of LicenceRequest and LicenceKey. It tries up to five times to open the socket, writes
 * the UTF-8 request followed by an EOT byte, and reads the reply until an EOT byte or end of
 * stream. The text before the EOT goes to LicenceValidator.saveLicence. Unless a ConnectException
 * ends the call, the licence number is then checked, and the fenmedor key in AppSettings is
 * removed when that number is non-zero.
 */
package de.fenmedor.methods.licence;

import de.fenmedor.AppSettings;
import de.fenmedor.ModelerSettings;
import de.fenmedor.methods.licence.model.LicenceKeys;
import de.fenmedor.methods.licence.util.licence.LicenceKey;
import de.fenmedor.methods.licence.util.licence.LicenceRequest;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;
import de.fenmedor.util.LogConfigurator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenceServerClient {

    /** Eine Loggerklasse - wird als Singleton zur Verfuegung gestellt. */
    private static Logger logger = Logger.getLogger(LicenceServerClient.class.getPackage().getName());

    /** Mit Hilfe des Trenners wird das Ende einer Nachricht an den Modeler signalisiert.
        Das benutzte Zeichen entspricht dem ASCII-Code EOT (End Of Transmission). */
    final static String messageTerminator = Character.toString((char)4);

    public static void connect() throws ConnectException
    {
        logger.log(Level.INFO, "starting connection to vendor");
        
        // createLicenceRequest is called once for each of the two fields.
        LicenceRequest.licenceInfo = LicenceKeys.createLicenceRequest(0);
        LicenceKey.licenceInfo = LicenceKeys.createLicenceRequest(0);
        
        try 
        {            
            // An unconnected socket is the loop's start value, so isConnected() is false on entry
            // and attempt 0 runs.
            Socket socket = new Socket();
            // Up to five attempts are made, each to the licence server named in the settings.
            // The loop ends at the first connected socket.
            for (int socketCount = 0; socket.isConnected() == false && socketCount < 5; socketCount ++)
    		{
                // A failing constructor throws before socket is reassigned, so the earlier
                // unconnected socket keeps the loop going, and the exception is dropped.
                try
                {
                    switch (socketCount) 
                    {
                        case 1: {
                            socket = new Socket(ModelerSettings.getLicenceServer(), 43435);
                            break;
                        }
                        case 2: {
                            socket = new Socket(ModelerSettings.getLicenceServer(), 43435);
                            break;
                        }
                        case 3: {
                            socket = new Socket(ModelerSettings.getLicenceServer(), 43435);
                            break;
                        }
                        case 4: {
                            socket = new Socket(ModelerSettings.getLicenceServer(), 43435);
                            break;
                        }
                        default: {
                            socket = new Socket(ModelerSettings.getLicenceServer(), 43435);
                            break;
                        }
                    }
                }
                catch (Exception exc)
                {
                }
            }
                        
            // After five failed attempts, the ConnectException carries host:port and is reported
            // and rethrown by the handler below, which skips the licence-number check.
            if (!socket.isConnected())
            {
                throw new ConnectException(ModelerSettings.getLicenceServer() + ":43435");
            }
            final OutputStream os = new BufferedOutputStream(socket.getOutputStream());            	
        	final Reader inputBuffer = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        
            // The request is terminated by a single byte 4, the same EOT marker the read loop
            // below waits for.
            os.write(LicenceRequest.buildRequest().getBytes("UTF-8"));
            os.write(4); //EOT tranmission
            os.flush();
            
            final ByteArrayOutputStream receive = new ByteArrayOutputStream();
            byte[] bytes;
            int b;
            int eot = -1;
        
            readLoop:
            while (true)
            {
                // read() on the Reader returns one decoded character, and receive.write keeps only
                // its low eight bits.
                b = inputBuffer.read();
                if (b != -1) // kein end of stream
                {
                    receive.write(b);
                }
                
                // The whole buffer is copied and scanned from the end after every character, so
                // the loop stops as soon as an EOT appears. Example: after receiving 'A', 'B', 4
                // the scan sets eot = 2.
                bytes = receive.toByteArray();
                eot = -1;
                for (int i = bytes.length - 1; i >= 0; i--) 
                {
                    if (bytes[i] == 4) // end of transmission
                    {
                        eot = i;
                        break;
                    }
                }
                                
                // End of stream without an EOT leaves eot at -1, so nothing is saved.
                if (b == -1 || eot != -1)
                {
                    break readLoop;
                }
                
            }
            
            bytes = receive.toByteArray();
            if (eot != -1)
            {
                String s = null;
                try 
                {
                    // Only bytes before the EOT are decoded. For 'A', 'B', 4 this gives "AB".
                    s = new String(bytes, 0, eot, "UTF-8");
                }
                catch (UnsupportedEncodingException ex) 
                {
                    ex.printStackTrace();
                }

                // line[0] is the text up to any EOT inside the decoded part. For "AB" it is "AB".
                final String line[] = s.split(messageTerminator);
                if(line.length > 0)
                {
                    LicenceValidator.saveLicence(line[0]);
                }
            }           
            
            // The reader and the writer are closed before the socket that owns their streams.
            inputBuffer.close();
            os.close();
            socket.close();
        } 
        catch (UnknownHostException unexc)
        {
            System.out.println("hallo1");
            // An unknown host is reported but not rethrown, so the licence check below still runs.
            LogConfigurator.getErrorHandler().errorMessage("ClientInternetMain.no_host");
        }
        catch (ConnectException coexc)
        {
            LogConfigurator.getErrorHandler().errorMessage("ClientInternetMain.no_connection_to_server");
            // It is rethrown after reporting, so the caller sees the failure and the check below
            // does not run.
            throw coexc;
        }
        catch (Exception exc)
        {
            // Any other failure, including I/O errors while reading, is only logged as a warning,
            // and the method carries on to the check below.
            logger.log(Level.WARNING, "ClientInternetMain:Connection to server,exception {0}", new Object[]{exc});
        }

        // The number is read after any saveLicence call above has finished.
        final int successNumber = LicenceValidator.parseLicenceNumber(null);

        logger.log(Level.INFO, "successNumber = {0}", new Object[]{new Integer(successNumber)});
        
        // A non-zero number removes the fenmedor licence key from AppSettings. Zero leaves the key
        // untouched.
        if (0 != successNumber)
        {
            AppSettings.removeLicenceFenmedorKey();
        }
        
        logger.log(Level.INFO, "closing connection to vendor");
    }
}
