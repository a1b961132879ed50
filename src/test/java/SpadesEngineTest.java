/*
 * Drives CardGameEngine through spades: bidding and a full hand against computer seats, trumping,
 * leading rules and team scoring. Seats 0 and 2 form one team and seats 1 and 3 the other. Each
 * team's delta is written to both of its seats' totals.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class SpadesEngineTest {

	@Test
	public void playsAWholeHandWithTheHumansBid() {
		CardGameEngine table = TableTestSupport.computerTable(2, 42);
		int bids = 0;
		// While bidding lasts, seat 0 bids 3. Each 300 event names a seat and its bid, which must
		// match bids.
		while (table.phase == 2) {
			if (table.isPlayerTurn()) {
				table.submitMove(1, 3);
			}
			table.step();
			for (int[] event : TableTestSupport.drain(table)) {
				if (event[0] == 300) {
					assertEquals(table.bids[event[1]], event[2]);
					bids++;
				}
			}
		}
		assertEquals(4, bids);
		assertEquals(3, table.bids[0]);
		// 0 is the index of spades in card()'s order, passed as the suit that may not be led while
		// unbroken.
		TableTestSupport.playTricks(table, 0);

		// The 13 tricks are shared among the four seats.
		assertEquals(13, table.handScores[0] + table.handScores[1] + table.handScores[2] + table.handScores[3]);
		for (int t = 0; t < 2; t++) {
			int expected = 0;
			int bid = table.bids[t] + table.bids[t + 2];
			int tricks = table.handScores[t] + table.handScores[t + 2];
			for (int p = t; p < 4; p += 2) {
				if (table.bids[p] == 0) {
					expected += table.handScores[p] == 0 ? 100 : -100;
				}
			}
			// For example, a team bidding 5 that takes 7 scores 50 + 2, and one taking 4 scores
			// -50. Ten or more overtricks cost 100 more.
			expected += tricks >= bid ? 10 * bid + tricks - bid - (tricks - bid >= 10 ? 100 : 0) : -10 * bid;
			assertEquals(expected, table.roundDeltas[t]);
			assertEquals(expected, table.totalScores[t]);
			assertEquals(expected, table.totalScores[t + 2]);
		}
	}

	@Test
	public void aSpadeOnAnotherSuitWinsAndBreaksSpades() {
		// Seat 0 leads KD, and seat 1's 2S beats both higher diamonds, which breaks spades.
		CardGameEngine table = TableTestSupport.lastTrick(2, new String[] {"KD", "2S", "AD", "QD"}, new int[4]);
		table.trumpBroken = false;
		table.cardsPlayed = 3;
		List<int[]> events = TableTestSupport.playRound(table);

		assertTrue(table.trumpBroken);
		assertNotNull(TableTestSupport.find(events, 52));
		assertEquals(1, TableTestSupport.find(events, 51)[1]);
		assertEquals(1, table.handScores[1]);
		assertEquals(1 << 1, table.getHint(1));
	}

	@Test
	public void spadesAreNotLedUntilBroken() {
		CardGameEngine table = TableTestSupport.humanTable(2);
		TableTestSupport.setHand(table, 0, "AS 4H");
		table.phase = 4;
		table.leader = 0;
		table.currentPlayer = 0;
		// With spades unbroken, the ace of spades may not lead while a heart is held.
		assertFalse(table.isValidPlay(0));
		assertTrue(table.isValidPlay(1));

		TableTestSupport.setHand(table, 0, "AS KS");
		// A hand of nothing but spades may lead one.
		assertTrue(table.isValidPlay(0));
	}

	@Test
	public void nilScoresHundredWhenNoTrickIsTakenAndLosesItOtherwise() {
		CardGameEngine table = TableTestSupport.lastTrick(2, new String[] {"2H", "3H", "AH", "4H"}, new int[] {0, 1, 4, 7});
		System.arraycopy(new int[] {0, 0, 4, 3}, 0, table.bids, 0, 4);
		// Seat 2's AH takes the trick, so the ace ranks high although card() gives it rank index
		// 0; seat 2 ends on 5.
		List<int[]> events = TableTestSupport.playRound(table);

		// seats 0+2: nil made (+100) and 4 bid, 5 taken (40 + 1 bag); seats 1+3: nil lost (-100) and 3 bid, 8 taken (30 + 5 bags)
		assertArrayEquals(new int[] {141, -65, 141, -65}, table.roundDeltas);
		assertArrayEquals(new int[] {141, -65, 141, -65}, table.totalScores);
		assertNotNull(TableTestSupport.find(events, 3));
	}

	@Test
	public void theTenthBagCostsHundred() {
		CardGameEngine table = TableTestSupport.lastTrick(2, new String[] {"AH", "3H", "2H", "4H"}, new int[] {4, 2, 2, 4});
		System.arraycopy(new int[] {2, 4, 2, 4}, 0, table.bids, 0, 4);
		// 178 ends in 8, the bags already held.
		System.arraycopy(new int[] {178, 0, 178, 0}, 0, table.totalScores, 0, 4);
		TableTestSupport.playRound(table);

		// 4 bid, 7 taken: 40 + 3 bags, the 8 bags held become 11: -100
		assertEquals(-57, table.roundDeltas[0]);
		assertEquals(121, table.totalScores[0]);
		// Seats 1 and 3 bid 8 and took 6, so they lose 10 × 8 = 80.
		assertEquals(-80, table.totalScores[1]);
	}
}
