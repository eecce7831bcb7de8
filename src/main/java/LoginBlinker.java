/*
 * A timer task that flips the login cursor on each run and redraws only while a text row is
 * focused.
 */
import java.util.TimerTask;

class LoginBlinker extends TimerTask
{
	private final Login login;
	
	LoginBlinker (Login login)
	{
		this.login = login;
	}
	
	public void run()
	{
		login.cursorVisible = !login.cursorVisible;
		if (login.selected > 1) return;
		else Login.redraw(login);
	}
	
	public void cancelTimer()
	{
		cancel();
		Login.getTimer(login).cancel();
	}
}
