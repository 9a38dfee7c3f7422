/*
 * Command-line entry point that reads a new secret from a helper process and stores it,
 * 3DES-encrypted and prefixed, as the value of one named property in a text file, through the
 * CryptoUtility singleton.
 */
package it.zentera.securityutility;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ChangePassword {

	public ChangePassword(String[] args)
	{
		String fileProp=null,propName=null;

		try 
		{
			if (args.length==2)
			{

				fileProp=args[0];
				propName=args[1];

				// the new password is taken from the first line printed by the helper program
				String pwd="";
				Process proc=Runtime.getRuntime().exec("pswd.so");
				BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				pwd=reader.readLine();				
				
				
				// readLine returns null when the helper prints nothing, so both null and empty
				// output stop here before the file is touched.
				if (pwd!=null&&pwd.length()>0)
					CryptoUtility.getInstance().criptaFileEntry(fileProp,propName,pwd);
				else System.out.println("Password vuota!!! ");
			}
			else System.out.println("Sintassi: ChangePassword < file di properties> <proprietà>");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public static void main(String[] args) 
	{
		new ChangePassword(args);
	}
}
