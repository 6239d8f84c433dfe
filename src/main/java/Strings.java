/**
 * The texts of the menus and of the game.
 */
public final class Strings {
    /**
     * Items 0 to 4 without a game; 5 takes the place of 0 while one runs.
     */
    public static final String[] mainItems = {"New Game", "Continue", "Help", "About", "Exit", "Resume"};
    public static final String[] optionItems = {"Easy", "Normal", "Hard"};
    /**
     * 7 is the in-game prompt that saves on Yes.
     */
    public static final String[] dialogItems = {"Exit?", "Quit Game?", "Yes", "No", "OK", "Back", "PAUSE", "Save the game?"};
    /**
     * 0 level up, 1 to 3 stat raises, 4 saved, 5 full heal, 7 no switch here, 8 to 10 heals;
     * the others are shown by command -12.
     */
    public static final String[] messages = {"Level Up!", "Defense Up!", "Luck Up!", "Stamina Up!", "Game Saved!", "HP Restored!", "Harbor Town", "Can't switch!", "HP +50%", "HP +30%", "HP +10%", "Nell joined!", "Talk with 5", "Ship ahoy!"};
    public static final String[] stageTitles = {"Harbor Town", "Skull Island", "The Captain's Ship"};
    /**
     * Speakers' names, by ActionTable label index.
     */
    public static final String[] labels = {"Heidel", "Nell", "Villager", "Boatman", "Lookout"};
    /**
     * Dialogue texts, by ActionTable text index.
     */
    public static final String[] actionTexts = {
        "Blackbeard's treasure... it has to be out there somewhere.",
        "First I need a ship, and someone brave to sail with.",
        "Hey! You there, the one with the old map!",
        "I'm Nell. I can hit a gull at fifty paces. Take me along!",
        "Welcome to Harbor Town, traveller. Mind the thorns.",
        "Ready to sail for Skull Island? Hold on tight!",
        "Look! The captain's ship, beyond the reef!",
        "The captain is beaten... the treasure is ours!",
        "And a bigger treasure than gold, partner.",
        "Dawn breaks over the harbor."
    };
    /**
     * Texts of the name panel, by command -21's argument.
     */
    public static final String[] characterNames = {
        "Heidel/n/nA young sailor who dreams of Blackbeard's gold.",
        "Nell/n/nA sharpshooter with a secret of her own."
    };
}
