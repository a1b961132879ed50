/*
 * Drives CardGameEngine through gin rummy hands: a full hand against a computer seat, meld checks,
 * deadwood counting and crafted showdowns. In a showdown, seat 1 knocks from phase 4, then each
 * seat in turn returns its meld groups through setPlayerData. The tests then compare the round and
 * total scores with hand-worked deadwood sums.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GinEngineTest {

	// seat 1 knocks with eleven cards throwing `discard`; both sides declare the melds the table arranged
	private static CardGameEngine showdown(String knocker, String defender, String discard) {
		// Phase 4 with seat 1 to move lets the knock with the given discard be submitted at once.
		CardGameEngine table = TableTestSupport.humanTable(3);
		TableTestSupport.setHand(table, 1, knocker);
		TableTestSupport.setHand(table, 0, defender);
		table.phase = 4;
		table.currentPlayer = 1;
		table.submitMove(4, TableTestSupport.card(discard));
		table.step();
		// After the knock the engine asks seat 1 first, then seat 0. Each seat hands back the
		// groups the engine already computed, so the showdown scores the table's own arrangement.
		for (int p = 1; p >= 0; p--) {
			assertEquals(p, table.currentPlayer);
			table.setPlayerData(262144, p, table.getMeldGroups(p));
			table.step();
		}
		return table;
	}

	private static byte groupOf(CardGameEngine table, int player, String card) {
		byte[] hand = table.getHand(player);
		// Finds the card among the hand's 11 slots and returns the meld group at the same index.
		// The tests below expect a negative group for a laid-off card and 0 for one left unmelded.
		return table.getMeldGroups(player)[CardDeck.indexOfCard(TableTestSupport.card(card), hand, 11)];
	}

	@Test
	public void playsAWholeHandToTheComputersKnock() {
		CardGameEngine table = TableTestSupport.computerTable(3, 2);
		List<int[]> events = new ArrayList<int[]>();
		// Seat 0 answers only on its own turn. Before phase 4 it makes move 1, in phase 4 it
		// throws its eleventh card, and later it returns its computed groups; step then moves
		// whoever is due.
		while (table.phase != 6) {
			if (table.isPlayerTurn()) {
				if (table.phase < 4) {
					table.submitMove(1, 0);
				} else if (table.phase == 4) {
					table.submitMove(2, table.getHand(0)[10]);
				} else {
					table.setPlayerData(262144, 0, table.getMeldGroups(0));
				}
			}
			table.step();
			events.addAll(TableTestSupport.drain(table));
		}
		assertNotNull(TableTestSupport.find(events, 104));
		assertNotNull(TableTestSupport.find(events, 111));
		assertEquals(1, TableTestSupport.find(events, 106)[1]);
		assertNotNull(TableTestSupport.find(events, 3));

		int kd = table.countDeadwood(table.getHand(1), table.getMeldGroups(1), true);
		int dd = table.countDeadwood(table.getHand(0), table.getMeldGroups(0), true);
		assertTrue(kd <= 10);
		int winner = kd == 0 || dd > kd ? 1 : 0;
		// Worked cases: kd 10 and dd 15 give the knocker 5. Kd 10 and dd 7 give the defender 10 -
		// 7 + 25 = 28. Kd 0 with dd 32 gives the knocker 57.
		int points = kd == 0 ? dd + 25 : dd <= kd ? kd - dd + 25 : dd - kd;
		assertEquals(points, table.roundScores[winner]);
		assertEquals(0, table.roundScores[1 - winner]);
		assertEquals(points, table.totalScores[winner]);
	}

	@Test
	public void meldsAreSetsOrRunsOfThreeOrMore() {
		assertTrue(CardGameEngine.isValidMeld(new byte[] {TableTestSupport.card("9C"), TableTestSupport.card("9D"), TableTestSupport.card("9S")}, 3));
		// Order in the array does not matter: 3 A 2 4 of hearts still forms A-2-3-4.
		assertTrue(CardGameEngine.isValidMeld(new byte[] {TableTestSupport.card("3H"), TableTestSupport.card("AH"), TableTestSupport.card("2H"), TableTestSupport.card("4H")}, 4));
		// Q K A is refused, so the ace sits only below the two.
		assertFalse(CardGameEngine.isValidMeld(new byte[] {TableTestSupport.card("QS"), TableTestSupport.card("KS"), TableTestSupport.card("AS")}, 3));
		assertFalse(CardGameEngine.isValidMeld(new byte[] {TableTestSupport.card("3H"), TableTestSupport.card("4D"), TableTestSupport.card("5H")}, 3));
		assertFalse(CardGameEngine.isValidMeld(new byte[] {TableTestSupport.card("9C"), TableTestSupport.card("9D")}, 2));
	}

	@Test
	public void deadwoodCountsUnmatchedCardsFaceCardsAsTen() {
		CardGameEngine table = TableTestSupport.humanTable(3);
		byte[] cards = new byte[11];
		byte[] groups = new byte[11];
		String[] names = {"4H", "5H", "6H", "9C", "9D", "KS", "AC"};
		byte[] ids = {1, 1, 1, 2, 2, 0, -1};
		for (int i = 0; i < 11; i++) {
			cards[i] = i < names.length ? TableTestSupport.card(names[i]) : -1;
			groups[i] = i < names.length ? ids[i] : 0;
		}
		// the laid-off ace never counts; the pair of nines counts only when the groups are checked
		assertEquals(10, table.countDeadwood(cards, groups, false));
		// With checking on, group 2 holds just two nines and is no valid meld, so they add 18 to
		// the king's 10.
		assertEquals(28, table.countDeadwood(cards, groups, true));
	}

	@Test
	public void theDefenderLaysOffOntoTheKnockersMelds() {
		// After throwing KC the knocker melds 4-5-6H and three nines, with A 2 3 4 = 10 left over.
		// The defender melds queens and kings; 7H extends the hearts run and 9H joins the nines.
		CardGameEngine table = showdown("4H 5H 6H 9C 9D 9S AC 2D 3S 4C KC", "7H 9H QC QD QS KD KS KH JC 5D", "KC");

		assertTrue(groupOf(table, 0, "7H") < 0);
		assertTrue(groupOf(table, 0, "9H") < 0);
		assertEquals(0, groupOf(table, 0, "JC"));
		// knocker 10 (A 2 3 4), defender 15 (J 5) after the lay-offs
		assertEquals(5, table.roundScores[1]);
		assertEquals(0, table.roundScores[0]);
		assertFalse(table.isHumanWinner());
	}

	@Test
	public void anUndercutGivesTheDefenderTheDifferenceAndTheBonus() {
		// Only JC becomes 2C, so the defender's 7 falls below the knocker's 10: 10 - 7 + 25 = 28
		// go to seat 0.
		CardGameEngine table = showdown("4H 5H 6H 9C 9D 9S AC 2D 3S 4C KC", "7H 9H QC QD QS KD KS KH 2C 5D", "KC");

		// knocker 10, defender 7 (2 5) after the lay-offs
		assertEquals(28, table.roundScores[0]);
		assertEquals(28, table.totalScores[0]);
		assertTrue(table.isHumanWinner());
	}

	@Test
	public void ginScoresTheDefendersDeadwoodAndTheBonusWithoutLayOffs() {
		// The knocker keeps 4-7H, three nines and A-2-3C, so zero deadwood. The defender is left
		// with 8H, 9H, JC and 5D: 8 + 9 + 10 + 5 = 32.
		CardGameEngine table = showdown("4H 5H 6H 7H 9C 9D 9S AC 2C 3C KC", "8H 9H QC QD QS KD KS KH JC 5D", "KC");

		// 8H would extend the hearts run, but it stays in group 0 because a gin hand allows no
		// lay-offs.
		assertEquals(0, groupOf(table, 0, "8H"));
		assertEquals(32 + 25, table.roundScores[1]);
	}

	@Test
	public void aKnockWithMoreThanTenDeadwoodIsRefused() {
		CardGameEngine table = TableTestSupport.humanTable(3);
		// 5C in place of 4C makes the unmatched A 2 3 5 worth 11.
		TableTestSupport.setHand(table, 1, "4H 5H 6H 9C 9D 9S AC 2D 3S 5C KC");
		table.phase = 4;
		table.currentPlayer = 1;
		table.submitMove(4, TableTestSupport.card("KC"));
		table.step();

		List<int[]> events = TableTestSupport.drain(table);
		// No 105 event is raised, while a 111 event names seat 1. The KC stays in hand, and seat 1
		// still has the move in phase 4.
		assertNull(TableTestSupport.find(events, 105));
		assertEquals(1, TableTestSupport.find(events, 111)[1]);
		assertTrue(CardDeck.indexOfCard(TableTestSupport.card("KC"), table.getHand(1), 11) >= 0);
		assertEquals(4, table.phase);
		assertEquals(1, table.currentPlayer);
	}
}
