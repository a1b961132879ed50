import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

// shared helpers of the engine tests: card names, crafted hands and an event drain
final class TableTestSupport {

	private TableTestSupport() {
	}

	// "QS" = queen of spades, "TD" = ten of diamonds; suits S D C H, ranks A 2..9 T J Q K
	static byte card(String name) {
		// Ids run from 0 to 51, for example "9C" = 2 * 13 + 8 = 34. An unknown letter gives
		// indexOf -1 and a wrong id, not an error.
		return (byte) ("SDCH".indexOf(name.charAt(1)) * 13 + "A23456789TJQK".indexOf(name.charAt(0)));
	}

	// fills a live hand array from the front, the rest empty
	static void setHand(CardGameEngine table, int player, String cards) {
		byte[] hand = table.getHand(player);
		// An empty string empties the hand, because splitting "" would give one empty name.
		String[] names = cards.isEmpty() ? new String[0] : cards.split(" ");
		for (int i = 0; i < hand.length; i++) {
			// -1 marks an empty slot.
			hand[i] = i < names.length ? card(names[i]) : -1;
		}
	}

	// a table with a human at every seat (no characters), dealt but not yet played
	static CardGameEngine humanTable(int gameType) {
		CardGameEngine table = new CardGameEngine(gameType, 7);
		// A fixed seed makes every deal repeat.
		table.setSeed(1);
		table.resetRound();
		table.startRound();
		// The start-of-round events are dropped. computerTable keeps them for tests that look for
		// event 1.
		drain(table);
		return table;
	}

	// a table of the program's wiring: the human at seat 0, computer characters at the others
	static CardGameEngine computerTable(int gameType, long seed) {
		CardGameEngine table = new CardGameEngine(gameType, 7);
		table.setSeed(seed);
		for (int p = 0; p < table.playerCount; p++) {
			// -1 leaves seat 0 to the human; each other seat gets a different character.
			table.setCharacter(p, p == 0 ? -1 : table.pickUnusedCharacter());
		}
		table.resetRound();
		table.startRound();
		return table;
	}

	static List<int[]> drain(CardGameEngine table) {
		List<int[]> events = new ArrayList<int[]>();
		int[] event = new int[3];
		// The one event array is reused, so each event has to be copied.
		while (table.pollEvent(event)) {
			events.add(event.clone());
		}
		return events;
	}

	static int[] find(List<int[]> events, int type) {
		for (int[] event : events) {
			if (event[0] == type) {
				return event;
			}
		}
		return null;
	}

	// the last trick of a trick game: one card each, led by seat 0, with the hand scores so far
	static CardGameEngine lastTrick(int gameType, String[] cards, int[] handScores) {
		CardGameEngine table = humanTable(gameType);
		for (int p = 0; p < 4; p++) {
			setHand(table, p, cards[p]);
			table.handScores[p] = handScores[p];
		}
		table.phase = 4;
		// 12 tricks done makes this the last one. With trumps broken, any card may lead.
		table.cardsPlayed = 12;
		table.trumpBroken = true;
		table.leader = 0;
		table.currentPlayer = 0;
		return table;
	}

	// every seat plays its only card, in turn
	static List<int[]> playRound(CardGameEngine table) {
		for (int p = 0; p < 4; p++) {
			// Each hand holds only one card, at index 0.
			table.submitMove(2, 0);
			table.step();
		}
		return drain(table);
	}

	// seat 0 plays through isValidPlay, the computer the other seats; each computer card is checked to be legal
	static List<int[]> playTricks(CardGameEngine table, int noLeadSuit) {
		List<int[]> events = new ArrayList<int[]>();
		// Event 3 ends a round, event 4 the match.
		while (find(events, 3) == null && find(events, 4) == null) {
			int p = table.currentPlayer;
			// The legal set is taken before the step, because playing the card changes the hand.
			List<Byte> legal = new ArrayList<Byte>();
			for (int i = 0; i < 13; i++) {
				// -1 lifts the lead restriction once trumps are broken.
				if (table.isLegalPlay(i, table.getHand(p), 13, table.trumpBroken ? -1 : noLeadSuit)) {
					legal.add(table.getHand(p)[i]);
				}
			}
			if (table.isPlayerTurn()) {
				int i = 0;
				while (!table.isValidPlay(i)) {
					i++;
				}
				table.submitMove(2, i);
			}
			table.step();
			List<int[]> stepped = drain(table);
			// Event 50 carries the card played and the seat that played it.
			int[] played = find(stepped, 50);
			if (played != null) {
				assertTrue("legal card of seat " + p, played[2] == p && legal.contains((byte) played[1]));
			}
			events.addAll(stepped);
		}
		return events;
	}
}
