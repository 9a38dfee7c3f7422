/*
 * Runs a database script tool with a password that is stored encrypted in the configuration. The
 * constructor reads the sqlexecutor.properties section of the file named by security_conf_file and
 * decrypts its {3DES}DB_PWD value through CryptoUtility. It then builds the command line for
 * -sqlplus or -sqlldr, and execCommand starts it. Two OutputReader threads copy the child's stdout
 * and stderr to standard output while it runs.
 */
package it.zentera.securityutility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class SqlExecutor
{
	public static final String ERROR_STREAM_TYPE="Error";
	public static final String OUTPUT_STREAM_TYPE="Output";
	/**
	 * Returned by execCommand when no exit code was obtained.
	 */
	public static final int NORETVALUE=-1000;

	public SqlExecutor(String[] args)
	{
        	String sqlPlusPathSh = null;
		String sqlLrdPathSh = null;
        	String dbUser = null;
		String dbPwdEncrypted = null;
        	String dbAlias = null;
        	String dbPwd = null;
		String commandLine=null;
		
		try
		{
			// Requires the mode flag first and at least one more argument. The arguments from
			// args[1] on are passed to the script tool.
			if(args.length >= 2 && (args[0].equals("-sqlplus") || args[0].equals("-sqlldr")))
			{
				String confFile = System.getProperty("security_conf_file");
				IniFile iniFile = new IniFile(confFile);
				Properties p = iniFile.getSection("sqlexecutor.properties");
				sqlPlusPathSh = (String) p.get("PATH_SQLPLUS_SH");
				sqlLrdPathSh= (String) p.get("PATH_SQLLRD_SH");
				dbUser = (String) p.get("DB_USER");
				dbPwdEncrypted = (String) p.get(CryptoUtility.TRIPLE_DES_PREFIX + "DB_PWD");
				dbAlias = (String) p.get("DB_INSTANCE");
				dbPwd = CryptoUtility.getInstance().decripta3DESWithPrefix(dbPwdEncrypted);
				
				
				if(args[0].equals("-sqlplus"))
                			commandLine = getSqlPlusLine(sqlPlusPathSh, dbUser, dbPwd, dbAlias, args);
				else
					commandLine= getSqlLdrLine(sqlLrdPathSh,dbUser, dbPwd, dbAlias, args);	
				
				// Any nonzero result, including NORETVALUE, is reported as a script error.
				int exitVal = execCommand(commandLine,dbPwd);
				if (exitVal != 0)
					System.out.println("Errore nell'esecuzione dello script");			
				}
				else
				{
					System.out.println("Sintassi: SqlExecutor -sqlplus <script sql> [<param>] [-sqlplusOption <option>]");
					System.out.println("          SqlExecutor -sqlldr <param>");
				}	
			}
        	catch(Exception ex)
        	{
            		ex.printStackTrace();
        	}        
	}

	/**
	 * exec splits line on whitespace into the program and its arguments, so no single argument can
	 * contain a space. Because env1 is given, the child receives only that one variable and none
	 * of this process's environment.
	 */
	private int execCommand(String line,String pwd) throws Exception
	{
		Process curProc = null;
		OutputReader r1 = null;
		OutputReader r2 = null;
		int exitVal=NORETVALUE;

		try
		{
			// the password reaches the script through the environment, not the command line
            		String [] env1 = new String[1];
            		env1[0] = "env1="+pwd;

			curProc=Runtime.getRuntime().exec(line,env1);
			if (curProc!=null)
			{
				r1 = new OutputReader(SqlExecutor.OUTPUT_STREAM_TYPE,curProc.getInputStream());
				r2 = new OutputReader(SqlExecutor.ERROR_STREAM_TYPE,curProc.getErrorStream());
		
				r1.start();
				r2.start();
				// Blocks until the child ends. Both pipes are drained meanwhile by the readers, so
				// a full pipe cannot stall the child.
				exitVal=curProc.waitFor();
				// let the readers show all the script printed before they are stopped
				r1.join();
				r2.join();
			}
			else
			{
				System.out.println("Processo figlio nullo");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			// Only clears keepReading. After the joins the readers have already ended; on an error
			// path they stop at their next flag check.
			OutputReader.stopReader(r1);
			OutputReader.stopReader(r2);
			curProc=null;
		}
	
		return exitVal;
	}
	
	/**
	 * Builds "<path> userid=<user>@<alias> " followed by args[1..], each followed by a space.
	 * dbPwd is left off the line.
	 */
	private String getSqlLdrLine(String path,String dbUser, String dbPwd, String dbAlias, String[] param)
	{
		StringBuffer line=new StringBuffer();
		
		line.append(path).append(" ");
		line.append("userid=");
        	line.append(dbUser);
        	line.append("@");
        	line.append(dbAlias).append(" ");
		for(int i = 1; i < param.length; i++)
			line.append(param[i]).append(" ");
		return line.toString();
	}
	
	private String getSqlPlusLine(String path,String dbUser, String dbPwd, String dbAlias, String[] param)
	{
		StringBuffer line=new StringBuffer();
		
		line.append(path).append(" ");
		// arguments after -sqlplusOption go before the connect string, the others after it
		boolean trovato=false;
		for(int i = 1; i < param.length; i++)
		{	
			if(param[i].equals("-sqlplusOption"))
				trovato=true;
			else if(trovato)
				line.append(param[i]).append(" ");
		}
		line.append(dbUser);
		line.append("@");
		line.append(dbAlias).append(" ");
		line.append("@");
        	trovato=false;
		for(int i = 1; i < param.length; i++)
		{	
			if(param[i].equals("-sqlplusOption"))
				trovato=true;
			else if(!trovato)
				line.append(param[i]).append(" ");
		}

		return line.toString();
	}
		
	public static void main(String[] args) 
	{
		new SqlExecutor(args);
	}

	/**
	 * Copies one child stream to System.out line by line until the stream ends or keepReading is
	 * cleared, then closes the stream.
	 */
	protected static class OutputReader extends Thread
	{
		BufferedReader bi;
		String inputType;
		/**
		 * volatile so that a clear made by stopReader on another thread is seen by the loop.
		 */
		volatile boolean keepReading=true;	
		String line;
	
		public OutputReader(String type,InputStream i)
		{
			super("SqlExecutor-"+type);
			inputType=type;
			bi = new BufferedReader(new InputStreamReader(i));            
		}
	
		// stops the reading loop instead of interrupting the thread
		public void interrupt()
		{
			keepReading=false;	
		}
	
		public void run()
		{
			try
			{
				while (keepReading)
				{
					// readLine blocks, so a cleared flag takes effect only after the next line or
					// the end of the stream arrives.
					line = bi.readLine();       
					if (line != null)
					{
						System.out.println(line);
						line=null;
					}               
					else
						break;
					Thread.yield();
				}
			}
			catch(Exception io)
			{
				io.printStackTrace();
			}
			finally
			{
				try
				{
					if(bi != null) 
						bi.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	
		/**
		 * Null-tolerant call to the overridden interrupt, which only clears the flag.
		 */
		static public final void stopReader(OutputReader r)
		{
			try
			{
				if (r!=null)
					r.interrupt();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}	
}
