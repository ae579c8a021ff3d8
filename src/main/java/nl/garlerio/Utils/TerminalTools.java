package nl.garlerio.Utils;

/**
 * Static helpers for ANSI terminal output. Text sent through LogOutput gets "\033[K" (erase to end
 * of line) appended, so leftovers from a longer earlier line on the same row are cleared.
 */
public class TerminalTools 
{
	/*
	 * Move the cursor to the top left corner and clear the screen.
	 */
	public static void clear()
	{
	   // "\033[H" moves the cursor home and "\033[2J" clears the screen. The flush pushes both
	   // codes out before any later output.
	   System.out.print("\033[H\033[2J");
	   System.out.flush();
	}
	
	/*
	 * This will print a rocket.
	 */
	public static void printRocket()
	{
		// The two chars form one UTF-16 surrogate pair, a single code point. It renders only on a
		// terminal whose encoding and font support it.
		System.out.print("\uD83D\uDE80");                                                   
	}
	
	/*
	 * This will print a rocket with linefeed.
	 */
	public static void printRocketln()
	{
		printRocket();
		// The newline goes through LogOutput.println, so the rest of the row after the rocket is
		// erased as well.
		println("");                                                   
	}
	
	/*
	 * Show text.
	 * Erase the remaining text from the line.
	 * Do NOT add a newline to the text.
	 */
	public static void show(String text_in)
	{
		// The erase code follows the text, so clearing starts where the text ends.
		LogOutput.show(text_in + "\033[K");
	}
	
	/*
	 * Show text.
	 * Erase the remaining text from the line.
	 * Add a newline to the text.
	 */
	public static void showln(String text_in)
	{
		LogOutput.showln(text_in + "\033[K");
	}
	/*
	 * Print the response to the terminal.
	 * Erase the remaining text from the line.
     * Do NOT add a newline 
	 */
	public static void print(String text_in) 
	{
		LogOutput.print(text_in + "\033[K");
	}
	
	/*
	 * Print the response to the terminal.
     * Erase the remaining text from the line.
	 * Add a newline to the text.
	 */
	public static void println(String text_in) 
	{
		LogOutput.println(text_in + "\033[K");
	}

	/*
	 * Print the response to the terminal when verbose logging is activated.
	 */
	public static void verboseln(String text_in) 
	{
		LogOutput.verboseln(text_in + "\033[K");
	}
	
	/*
	 * Print the response to the terminal when verbose logging is activated.
	 */
	public static void verboseln(String text_in, Exception e_in) 
	{
		// This overload passes the text unchanged, without the erase code.
		LogOutput.verboseln(text_in, e_in);
	}
	
	
	/*
	 * Print the response as an error.
	 */
	public static void errorln(String text_in) 
	{
		LogOutput.errorln(text_in + "\033[K");
	}

	/**
	 * 
	 * Change the color of the current line.
	 * 'ESC [ K' will erase text after current cursor position
	 * using the newly set color.
	 * 
	 */
	public static void changeTerminalColor(String color)
	{
		System.out.print(color);
		// The erase must come after the color code; otherwise the cleared cells keep the previous
		// color.
		System.out.print("\033[K");
	}
	/**
	 * 
	 * Erase the remaining text of the current line, 
	 * then reset the terminal colors.
	 * 
	 */
	public static void resetColors()
	{
		// Erase once with the old colors, then reset. changeTerminalColor erases again, so the
		// rest of the row ends up in default colors.
		System.out.print("\033[K");
		changeTerminalColor("\033[0m");
	}
	
	/**
	 * SGR codes: the number before ';' is the attribute (0 normal, 1 bold, 4 underline). 30-37 set
	 * foreground, 40-47 background, 90-97 bright foreground and 100-107 bright background.
	 */
	public class ConsoleColors 
	{
		// Reset
		public static final String RESET = "\033[0m";  // Text Reset
	
		// Regular Colors
		public static final String BLACK = "\033[0;30m";   // BLACK
		public static final String RED = "\033[0;31m";     // RED
		public static final String GREEN = "\033[0;32m";   // GREEN
		public static final String YELLOW = "\033[0;33m";  // YELLOW
		public static final String BLUE = "\033[0;34m";    // BLUE
		public static final String PURPLE = "\033[0;35m";  // PURPLE
		public static final String CYAN = "\033[0;36m";    // CYAN
		public static final String WHITE = "\033[0;37m";   // WHITE
	
		// Bold
		public static final String BLACK_BOLD = "\033[1;30m";  // BLACK
		public static final String RED_BOLD = "\033[1;31m";    // RED
		public static final String GREEN_BOLD = "\033[1;32m";  // GREEN
		public static final String YELLOW_BOLD = "\033[1;33m"; // YELLOW
		public static final String BLUE_BOLD = "\033[1;34m";   // BLUE
		public static final String PURPLE_BOLD = "\033[1;35m"; // PURPLE
		public static final String CYAN_BOLD = "\033[1;36m";   // CYAN
		public static final String WHITE_BOLD = "\033[1;37m";  // WHITE
	
		// Underline
		public static final String BLACK_UNDERLINED = "\033[4;30m";  // BLACK
		public static final String RED_UNDERLINED = "\033[4;31m";    // RED
		public static final String GREEN_UNDERLINED = "\033[4;32m";  // GREEN
		public static final String YELLOW_UNDERLINED = "\033[4;33m"; // YELLOW
		public static final String BLUE_UNDERLINED = "\033[4;34m";   // BLUE
		public static final String PURPLE_UNDERLINED = "\033[4;35m"; // PURPLE
		public static final String CYAN_UNDERLINED = "\033[4;36m";   // CYAN
		public static final String WHITE_UNDERLINED = "\033[4;37m";  // WHITE
	
		// Background
		public static final String BLACK_BACKGROUND = "\033[40m";  // BLACK
		public static final String RED_BACKGROUND = "\033[41m";    // RED
		public static final String GREEN_BACKGROUND = "\033[42m";  // GREEN
		public static final String YELLOW_BACKGROUND = "\033[43m"; // YELLOW
		public static final String BLUE_BACKGROUND = "\033[44m";   // BLUE
		public static final String PURPLE_BACKGROUND = "\033[45m"; // PURPLE
		public static final String CYAN_BACKGROUND = "\033[46m";   // CYAN
		public static final String WHITE_BACKGROUND = "\033[47m";  // WHITE
	
		// High Intensity
		public static final String BLACK_BRIGHT = "\033[0;90m";  // BLACK
		public static final String RED_BRIGHT = "\033[0;91m";    // RED
		public static final String GREEN_BRIGHT = "\033[0;92m";  // GREEN
		public static final String YELLOW_BRIGHT = "\033[0;93m"; // YELLOW
		public static final String BLUE_BRIGHT = "\033[0;94m";   // BLUE
		public static final String PURPLE_BRIGHT = "\033[0;95m"; // PURPLE
		public static final String CYAN_BRIGHT = "\033[0;96m";   // CYAN
		public static final String WHITE_BRIGHT = "\033[0;97m";  // WHITE
	
		// Bold High Intensity
		public static final String BLACK_BOLD_BRIGHT = "\033[1;90m"; // BLACK
		public static final String RED_BOLD_BRIGHT = "\033[1;91m";   // RED
		public static final String GREEN_BOLD_BRIGHT = "\033[1;92m"; // GREEN
		public static final String YELLOW_BOLD_BRIGHT = "\033[1;93m";// YELLOW
		public static final String BLUE_BOLD_BRIGHT = "\033[1;94m";  // BLUE
		public static final String PURPLE_BOLD_BRIGHT = "\033[1;95m";// PURPLE
		public static final String CYAN_BOLD_BRIGHT = "\033[1;96m";  // CYAN
		public static final String WHITE_BOLD_BRIGHT = "\033[1;97m"; // WHITE
	
		// High Intensity backgrounds
		public static final String BLACK_BACKGROUND_BRIGHT = "\033[0;100m";// BLACK
		public static final String RED_BACKGROUND_BRIGHT = "\033[0;101m";// RED
		public static final String GREEN_BACKGROUND_BRIGHT = "\033[0;102m";// GREEN
		public static final String YELLOW_BACKGROUND_BRIGHT = "\033[0;103m";// YELLOW
		public static final String BLUE_BACKGROUND_BRIGHT = "\033[0;104m";// BLUE
		public static final String PURPLE_BACKGROUND_BRIGHT = "\033[0;105m"; // PURPLE
		public static final String CYAN_BACKGROUND_BRIGHT = "\033[0;106m";  // CYAN
		public static final String WHITE_BACKGROUND_BRIGHT = "\033[0;107m";   // WHITE
	}

	
	
}
