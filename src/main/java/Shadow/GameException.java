package Shadow;

/** Leaves the running level or the game; MainPRG catches it. */
public class GameException extends Exception
{
}
