package Shadow;

import java.util.Vector;

/**
 * The game's texts by number, from /texts.txt: line n holds text n, an empty line none.
 */
public class TextResources
{
	GameScreen screen;
	String[] texts;

	public TextResources(GameScreen screen)
	{
		this.screen = screen;
		texts = loadLines("/texts.txt");
	}

	// the same String each time, as drawMenuList compares with ==
	public String get(int id) {
		if (id < texts.length && texts[id].length() > 0)
			return texts[id];
		return "NULL";
	}

	public String[] loadLines(String name) {
		String text = new String(screen.readResource(name));
		Vector lines = new Vector();
		int start = 0;
		for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		if (start < text.length())
			lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
