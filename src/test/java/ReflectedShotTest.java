import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 2 is won only when no type-14 enemy shot is left (enemyShots 0); a shot the shield turns back must leave that
 * count, or the level can never be won with the shield on.
 */
public class ReflectedShotTest extends Pilot
{
	@Test
	public void aShotTurnedBackByTheShieldLeavesThePenaltyCount()
	{
		typeCode("8653");
		pressAction(Canvas.FIRE);
		startLevel(2);
		press(SOFT_LEFT); // pause: the playfield stands still
		assertEquals(25, GameFlow.getState());
		typeCode("7443"); // shield
		assertEquals(0, game.bulletCount);

		ShooterActor craft = new ShooterActor(game);
		craft.setType((byte) 8);
		craft.position = Main.packPoint(0, Main.unpackY(game.player.position) + 200);
		craft.fireVolley(); // a type-8 craft fires its pair of counted shots
		assertEquals(2, game.bulletCount);

		for (Actor a = game.actorList; a != null; a = a.nextActive())
			if (a.type == 14)
				game.player.takeDamage(a, 24, true);
		assertEquals("both shots turned back", 0, game.countType(14));
		assertEquals(2, game.countType(13));
		assertEquals(0, game.bulletCount);
	}
}
