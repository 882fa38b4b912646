/*
 * Wraps one File as an Item for a tree browser, turning message and GPS-log file names into titles
 * and icons. Directory output uses a fresh listFiles count. File titles add a preview from
 * getText. getChilds builds new sorted FileItems on every call.
 */
package ru.pelrevel.full.hfpager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class FileItem implements Item 
{
	File file;
	ArrayList<Item> childs;
	
	public FileItem(File file) 
	{	
		this.file = file;
	}
	
	@Override
	public File getFile() 
	{
		return this.file;
	}

	@Override
	public String getTitle() 
	{
		String chs = "";
		String d = this.file.getName();
		if (file.isDirectory())
		{
			// A 14-character .MSG or .GPS directory name has its fields at 0-3, 5-6 and 8-9
			// reordered, e.g. "ABCD_EF_GH.MSG" with three entries shows "GH.EF.ABCD (3)".
			if ((d.length()==14) && (d.endsWith(".MSG")))
			{
				chs = " (" + getCountChilds() + ")";
				d = d.substring(8, 10) + "." + d.substring(5, 7) + "." + d.substring(0, 4);
				return d+chs;   // xxx (yyy)
			}
			else if ((d.length()==14) && (d.endsWith(".GPS")))
			{
				chs = " (" + getCountChilds() + ")";
				d = d.substring(8, 10) + "." + d.substring(5, 7) + "." + d.substring(0, 4);
				return d+chs;   // xxx (yyy)
			}
			
			return "??.??.??" ;   	
		}
		else // not directory
		{
			// The first six characters are shown as a time, e.g. "123456..." becomes "12:34:56".
			if (d.length()<14) 
				return "??:??:??"+getText();
					
			chs = d.substring(0, 2) + ":" + d.substring(2, 4) + ":" + d.substring(4, 6);
			if (d.endsWith("_gps_.TXT")) return chs + getText();
			else
			{	
				// Characters 6-9 such as "-S7-" mark a message. A "0" or "w" in the third place
				// gives "(0)"; otherwise character 11 decides, P meaning OK and N meaning ERR, so
				// "123456-S7-xP..." shows "12:34:56  (7,OK)".
				String sCallAndStatus = d.substring(6, 10);
				boolean bIsMsg = false;
				if (((sCallAndStatus.startsWith("-S")) || (sCallAndStatus.startsWith("-M"))) 
						&& (sCallAndStatus.endsWith("-"))) bIsMsg = true;
				if (bIsMsg)
				{
					char callChar = '0';
					char statusChar = 'N';
					if (sCallAndStatus.equals("-S0-") || sCallAndStatus.equals("-Sw-") 
							|| sCallAndStatus.equals("-M0-") || sCallAndStatus.equals("-Mw-"))
						callChar = '0'; else callChar = sCallAndStatus.charAt(2);
					statusChar = d.charAt(11);
					if (callChar == '0') chs = chs + "  (0)";
					else if (statusChar == 'P') chs = chs + "  (" + callChar + ",OK)";
					else if (statusChar == 'N') chs = chs + "  (" + callChar + ",ERR)";
					else chs = chs + "  (" + callChar + ")"; 				
				}

		  		return chs + getText();  // XX:XX:XX + [ (call,status) ] + text 
			}
		}
			
	}

	@Override
	public String getFileName() 
	{
		return this.file.getName();
	}

	/**
	 * Decodes whatever a single read returns, at most 512 bytes, as WINDOWS-1251 and prefixes CRLF
	 * so the text sits below the title. Directories, unreadable files and errors give "".
	 */
	public String getText()
	{
		if (file.isDirectory()) return "";
		if (!file.canRead()) return "";
		FileInputStream in = null;
		try {in = new FileInputStream(file);} catch (Exception e) {}
		if (in == null) return "";
		byte [] ba = new byte[512];
		int br = 0;
		try 
		{
			br = in.read(ba);
			in.close();
		} 
		catch (Exception e) {br = 0; try {in.close();} catch (Exception e2) {} }
		if (br < 1) return "";
		String txt = "????????";
		try
		{
			txt = new String(ba,0,br,"WINDOWS-1251");
		}
		catch (Exception e) {}
		return "\r\n"+txt;
	}

	@Override
	public int getIconResource() 
	{
		String name = this.file.getName();
		int ires = R.drawable.file;

		if (this.file.isDirectory()) 
		{
			if (getCountChilds()>0) 
			{
				ires = R.drawable.folder;
				if (name.endsWith(".GPS")) ires = R.drawable.folder_gps;					
			}
			else 
				ires = R.drawable.empty_folder;
			return ires;	
		}

		// This needs 15 characters where getTitle needs 14. "-RO-" and "-RE-" map straight to the
		// OK and error icons, ahead of the P/N check.
		if (name.length()<15) return ires;
		
		if (name.endsWith("_gps_.TXT")) return R.drawable.file_gps;
		
		String sCallAndStatus = name.substring(6, 10);
		boolean bIsMsg = false;
		if  (sCallAndStatus.equals("-RO-")) return R.drawable.file_ok; 
		else if (sCallAndStatus.equals("-RE-")) return R.drawable.file_err; 
		else
		{	
			if (((sCallAndStatus.startsWith("-S")) || (sCallAndStatus.startsWith("-M"))) 
					&& (sCallAndStatus.endsWith("-"))) bIsMsg = true;
			if (bIsMsg)
			{
				char statusChar = name.charAt(11);
				if (statusChar == 'P') ires = R.drawable.file_ok;
				else if (statusChar == 'N') ires = R.drawable.file_err;	
			}
		}
		
		return ires;
	}

	@Override
	public ArrayList<Item> getChilds() 
	{
		this.childs = new ArrayList<Item>();
		File[] files = this.file.listFiles();
		if (files != null)
		{
		Arrays.sort(files);
		for (File f : files)
			this.childs.add(new FileItem(f));
		}
		return this.childs;
	}
	
	/**
	 * Lists the directory on every call; returns 0 when listFiles gives null.
	 */
	private int getCountChilds()
	{
		File[] files = this.file.listFiles();
		if (files == null) return 0;
		return files.length;
	}

}
