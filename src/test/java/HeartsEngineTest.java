/*
 * Drives CardGameEngine through hearts: a full hand against computer seats, tips, legality, the
 * pass and end-of-round scoring. Crafted tables set hands, phase and turn fields directly, then
 * submit a move and call step. Events are drained and looked up by type.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HeartsEngineTest {

	@Test
	public void playsAWholeHandAgainstTheComputer() {
		CardGameEngine table = TableTestSupport.computerTable(1, 42);
		assertNotNull(TableTestSupport.find(TableTestSupport.drain(table), 1));
		assertTrue(table.isPlayerTurn());
		// This move of kind 1 with 7 also passes three cards in passesThreeCardsToTheLeft; after
		// it the computers play on.
		table.submitMove(1, 7);
		table.step();
		// 3 is the index of hearts in card()'s suit order, passed as the suit that may not be led
		// while unbroken.
		List<int[]> events = TableTestSupport.playTricks(table, 3);

		assertEquals(13, table.cardsPlayed);
		assertEquals(0, table.pointsRemaining);
		int[] scores = table.roundScores.clone();
		Arrays.sort(scores);
		// Without a 206 event the 26 points are split however the tricks fell. With one, a single
		// seat took them all: it ends on 0 and the other three get 26 each.
		if (TableTestSupport.find(events, 206) == null) {
			assertEquals(26, scores[0] + scores[1] + scores[2] + scores[3]);
		} else {
			assertArrayEquals(new int[] {0, 26, 26, 26}, scores);
		}
		// This is the first round, so the totals equal the round scores.
		assertArrayEquals(table.roundScores, table.totalScores);
		assertNotNull(TableTestSupport.find(events, 3));
		assertEquals(6, table.phase);
	}

	@Test
	public void theHumansTurnRaisesTheFirstTipOfItsSituation() {
		CardGameEngine table = TableTestSupport.computerTable(1, 42);
		int[] tip = TableTestSupport.find(TableTestSupport.drain(table), 6);
		assertEquals(5, tip[1]);
		table.submitMove(1, 7);
		table.step();
		while (!table.isPlayerTurn()) {
			table.step();
			tip = TableTestSupport.find(TableTestSupport.drain(table), 6);
		}
		// Once the computers have moved, seat 0's tip depends on the trick: 10 when it leads and 2
		// when it follows.
		assertEquals(table.cardsInTrick == 0 ? 10 : 2, tip[1]);
	}

	@Test
	public void refusesCardsThatBreakTheRules() {
		CardGameEngine table = TableTestSupport.humanTable(1);
		TableTestSupport.setHand(table, 0, "9H 7C 5D");
		table.phase = 4;
		table.cardsPlayed = 3;
		table.currentPlayer = 0;
		table.leader = 0;

		// hearts are not led before they are broken
		table.submitMove(2, 0);
		// The heart at index 0 is refused, so nothing enters the trick.
		table.step();
		assertEquals(0, table.cardsInTrick);
		assertTrue(table.isValidPlay(1));

		// a diamond is led: the club must not be played while a diamond is held
		table.leader = 3;
		// Seat 3 led KD, so one card is already in the trick when seat 0 plays.
		table.cardsInTrick = 1;
		table.trickCards[3] = TableTestSupport.card("KD");
		assertFalse(table.isValidPlay(1));
		table.submitMove(2, 1);
		table.step();
		// The refused club stays at index 1 and seat 0 keeps the turn. The diamond at index 2 is
		// then accepted into seat 0's trick slot.
		assertEquals(TableTestSupport.card("7C"), table.getHand(0)[1]);
		assertEquals(0, table.currentPlayer);
		table.submitMove(2, 2);
		table.step();
		assertEquals(TableTestSupport.card("5D"), table.trickCards[0]);
	}

	@Test
	public void passesThreeCardsToTheLeft() {
		CardGameEngine table = TableTestSupport.computerTable(1, 7);
		TableTestSupport.drain(table);
		// Direction 0 sends cards to seat 1. Seat 0 gives away the first three cards of its hand
		// and receives the three seat 3 passed.
		assertEquals(0, table.passDirection);
		byte[] mine = Arrays.copyOf(table.getHand(0), 3);
		table.submitMove(1, 7);
		table.step();

		assertNotNull(TableTestSupport.find(TableTestSupport.drain(table), 202));
		assertArrayEquals(mine, table.passedCards[0]);
		assertEquals(1, table.getHint(4));
		for (int i = 0; i < 3; i++) {
			assertTrue(CardDeck.indexOfCard(mine[i], table.getHand(1), 13) >= 0);
			assertTrue(CardDeck.indexOfCard(mine[i], table.getHand(0), 13) < 0);
			assertTrue(CardDeck.indexOfCard(table.passedCards[3][i], table.getHand(0), 13) >= 0);
		}
		assertEquals(4, table.phase);
	}

	@Test
	public void shootingTheMoonGivesTheOthersAllThePoints() {
		// Seat 1 leads AH and the clubs cannot beat it. Seat 1 adds that heart's point to its 25
		// and so holds all 26; the single remaining point is that heart.
		CardGameEngine table = TableTestSupport.lastTrick(1, new String[] {"2C", "AH", "3C", "4C"}, new int[] {0, 25, 0, 0});
		table.pointsRemaining = 1;
		table.leader = 1;
		table.currentPlayer = 1;
		List<int[]> events = TableTestSupport.playRound(table);

		assertEquals(1, TableTestSupport.find(events, 206)[1]);
		assertArrayEquals(new int[] {26, 0, 26, 26}, table.roundScores);
		assertArrayEquals(new int[] {26, 0, 26, 26}, table.totalScores);
		assertNotNull(TableTestSupport.find(events, 3));
		// 26 totals do not finish the match, so event 3 is raised rather than 4.
		assertFalse(table.isFinished());
	}

	@Test
	public void theMatchEndsAtTheLimitAndTheLowestScoreWins() {
		// Seat 0 leads 2S, and seat 1's QS is the top spade. Seat 1 takes the queen's 13 and the
		// heart's 1 on top of its 3, 17 in all: 90 + 17 = 107.
		CardGameEngine table = TableTestSupport.lastTrick(1, new String[] {"2S", "QS", "3H", "4C"}, new int[] {0, 3, 0, 0});
		System.arraycopy(new int[] {40, 90, 60, 70}, 0, table.totalScores, 0, 4);
		List<int[]> events = TableTestSupport.playRound(table);

		assertEquals(1, table.trickWinner);
		assertArrayEquals(new int[] {40, 107, 60, 70}, table.totalScores);
		assertTrue(table.isFinished());
		// Seat 0, the human, holds the lowest total, 40.
		assertTrue(table.isHumanWinner());
		assertNotNull(TableTestSupport.find(events, 4));
		assertNull(TableTestSupport.find(events, 3));
	}

	@Test
	public void theComputerCountsTheSuitItAsksAbout() {
		CardGameEngine table = TableTestSupport.humanTable(1);
		table.recordPlayed(1, TableTestSupport.card("3D"));
		table.recordPlayed(2, TableTestSupport.card("TD"));
		table.recordPlayed(3, TableTestSupport.card("KD"));
		table.recordPlayed(3, TableTestSupport.card("2S"));
		table.trickCards[0] = TableTestSupport.card("5D");
		table.trickCards[1] = TableTestSupport.card("9D");
		table.trickCards[2] = TableTestSupport.card("2H");

		// Suit 1 is diamonds and rank 11 is the queen. Of the recorded plays, 3D and TD rank
		// lower, KD does not and 2S is a spade, giving 2. The diamonds in the trick do not add to
		// it.
		assertEquals(2, table.countPlayedBelow((byte) 1, (byte) 11, null));
		// 5D and 9D are in the trick, while 2H gives suit 3 its single card.
		assertEquals(2, table.countSuitInTrick((byte) 1));
		assertEquals(1, table.countSuitInTrick((byte) 3));
	}
}
