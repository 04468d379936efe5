/*
 * Document over plain lines of the form "key: value", trimmed on load and written back with a
 * newline after each line.
 */
package app.session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class TextDocument implements Document
{
	public ArrayList<String> lines_=null;

	public TextDocument(String config)
	{
		String[] lines=config.split("\n");
		for(int i=0; i<lines.length; i++)
			lines[i]=lines[i].trim();
		lines_=new ArrayList<String>(Arrays.asList(lines));
	}

	public String serialize()
	{
		String cfg="";
		for(String line : lines_)
			cfg+=line+"\n";
		return cfg;
	}

	public void setValue(String section, String key, String value)
	{
		int lineWithKey=-1;
		for(int i=0; i<lines_.size(); i++)
		{
			String line=lines_.get(i);
			// Pattern.quote makes the key literal, and spaces may sit before the colon, so "speed
			// : 3" becomes "speed: 5"; section is ignored.
			if(line.matches("^"+Pattern.quote(key)+" *:.*"))
			{
				lineWithKey=i;
				break;
			}
		}
		if(lineWithKey==-1)
			lines_.add(key+": "+value);
		else
			lines_.set(lineWithKey, key+": "+value);
	}

	@Override
	public String formatName()
	{
		return null;
	}
}
