/**
 * Groups an eleven-slot hand into rank sets and same-suit runs, scores the groupings, and tracks
 * played, passed and exchanged cards for player logic to query, optionally blurred by noise. A
 * hand is a byte array of 11 cards where -1 marks an empty slot, paired with a group array where 0
 * means ungrouped, a positive value names a group and a negative value marks a lay-off. buildMelds
 * builds a grouping by fixed rules, improveMelds searches randomly for a better one scored by
 * evaluateHand and scoreSequence, and countRunLength classifies a group and strips the members
 * that don't fit it. setGame binds the engine, and allocateTables sizes the tracking tables from
 * its game type and player count; these must run before resetState, the record methods and the
 * queries. Scratch arrays such as workBuffer and the best and try arrays are instance fields
 * reused across calls.
 */
public class CafeCardsAiUtils extends CardDeck implements CardConstants, CardPlayer {

	/**
	 * Set only once by setGame; the trick queries read playerCount, trickCards and passedCards
	 * from it.
	 */
	private CardGameEngine engine = null;
	/**
	 * Scratch copy of the hand used by buildMelds; there, group keeps a set's temporary marks
	 * while the set and run variants are compared.
	 */
	private byte[] hand;
	private byte[] group;

	/**
	 * Allocated on first use; scoreCardGroup and evaluateHand both gather one group's cards here
	 * before scoring.
	 */
	private byte[] workBuffer = null;
	/**
	 * improveMelds keeps its best grouping so far here and builds each attempt in tryCards and
	 * tryGroups; all four arrays are allocated together when tryGroups is null.
	 */
	private byte[] bestCards;
	private byte[] bestGroups;
	private byte[] tryCards;
	private byte[] tryGroups;
	/**
	 * Marks used by buildMelds: 0 unclaimed, 1 and up a final group id, 90 a trial set, and values
	 * above 90 temporary run marks (99 - runCount).
	 */
	private byte[] groupMarks;

	/**
	 * One ring buffer per player of recently played cards; nextPlayedSlot is each player's write
	 * position and wraps to 0.
	 */
	private byte[][] cardsPlayed = null;
	private int[] nextPlayedSlot = null;

	/**
	 * playedFlags is indexed by card value; the counters are bumped only the first time a card is
	 * seen.
	 */
	private boolean[] playedFlags = null;
	private int[] rankCounters = null;
	private int[] suitCounters = null;
	private int[][] playerRankCounters = null;
	private int[][] playerSuitCounters = null;
	/**
	 * Cards recorded by recordPassed, up to 30 per player; these are allocated only for game type
	 * 3.
	 */
	private byte[][] exchanged = null;
	private int[] cntExchanged = null;
	/**
	 * passRecipientHasPlayed reads hints[player + 4] as a seat index, and isPlayerVoid reads
	 * hints[player] as a bit mask of suits.
	 */
	private int[] hints = null;

	static final int[] DEFAULT_INTS = {0, 0, 0, 0, -1, -1, -1, -1};
	static final int[] ZERO_WEIGHTS = {0, 0, 0, 0, 0, 0, 0, 0};
	static final int[] EMPTY_INTS = {};

	static {
		// default evaluation weight table, not used further
		short[] defaultWeights = {55, 15, 200, 6, 16, 0, 50, 70, 40, 400, 40, 50, 0, 50, 70, 100};
	}

	protected CafeCardsAiUtils() {
		CardDeck.logTagged(this, "CLASS_ID=CafeCardsAIUtils instantiating");
	}

	// bind server and allocate tables
	protected final void setGame(CardGameEngine server) {
		// Only the first call binds; later calls keep the first engine and arrays.
		if (this.engine == null) {
			engine = server;
			hand = new byte[11];
			group = new byte[11];
		}
	}

	// mark ungrouped cards that could join an existing set or run with the negated group id
	protected final void markLayOffs(byte[] cards, byte[] groups, byte[] meldCards, byte[] meldGroups) {
		byte idx;

		// sort hand
		sortHand(meldCards, meldGroups, false, false);

		for (idx = 0; idx < 11; idx++) {
			if (groups[idx] != 0) {
				continue;
			}

			// same rank, group must be a rank set
			int match = findSameRankIndex(cards[idx], meldCards, -1);
			if (match >= 0) {
				// With minimum length 3, kind 1 means a rank set; the call also clears meld
				// members that don't fit, so meldGroups can change here.
				if (countRunLength(meldGroups[match], meldGroups, meldCards, 3, 0) != 1) {
					match = -1;
				}
			}

			// adjacent rank, group must be a suit run
			if (match < 0) {
				// Gap 0 means a card of the same suit exactly one rank away.
				match = findNearbyIndex(cards[idx], meldCards, 0, -1);
				if (match >= 0) {
					if (countRunLength(meldGroups[match], meldGroups, meldCards, 3, 0) != 2) {
						match = -1;
					}
				}
			}

			if (match >= 0) {
				// The negated id marks a lay-off, not a group of this hand; for example a card
				// joining meld group 3 gets -3, and sortHand treats it as ungrouped.
				groups[idx] = (byte) -meldGroups[match];
			}
		}

	}

	// sort cards by group and rank, optionally renumber groups
	public final void sortHand(byte[] hand, byte[] group, boolean renumber, boolean bySize) {

		// reset groups of vacant cards
		for (byte i = 0; i < 11; i++) {
			// Only vacant slots have their group reset; a card's group value is left untouched.
			if (hand[i] != -1) {
				continue;
			}

			group[i] = 0;
		}

		// bonus: larger groups get lower values so they sort first
		if (bySize) {
			// The first pass renumbers groups 1, 2, ... and makes each group contiguous, which the
			// bonus loop below relies on.
			sortHand(hand, group, true, false);

			for (byte i = 0; i < 11; i++) {
				if (group[i] <= 0) {
					continue;
				}

				int count = CardDeck.countCard(group[i], group, 11);
				int counter = count;
				if (counter > 5) {
					counter = 5;
				}

				// Larger groups get a smaller bonus: a group of 3 gets 80 - 36 = 44 and a group of
				// 5 gets 20, so group 1 of size 3 becomes 45 and group 2 of size 5 becomes 22 and
				// then sorts first; sizes above 5 are capped at 5.
				int bonusRate = 80 - counter * 12;
				if (bonusRate < 0) {
					bonusRate = 0;
				}

				// append group bonus
				int offset = i;
				while (i < offset + count) {
					group[(i++)] += bonusRate;
				}
				i--;
			}

			// Forces renumbering so the bonus-raised ids go back to 1, 2, ... in their new order.
			renumber = true;
		}

		// bubble sort: vacant cards last, grouped cards first, then by group and rank
		int swapped = 1;
		while (swapped != 0) {
			swapped = 0;

			for (int i = 1; i < 11; i++) {

				// A vacant left slot always moves right; otherwise the pair swaps when only the
				// right card is grouped, when both are grouped and the left id is higher, or when
				// both share a group value (0 included) and the left rank is higher. Negative
				// lay-off marks count as ungrouped.
				if (hand[i - 1] <= -1
						|| hand[i] > -1
						&& (group[i - 1] <= 0 && group[i] > 0
						|| group[i - 1] > group[i] && group[i] > 0
						|| group[i - 1] == group[i] && CardDeck.rankOf(hand[i - 1]) > CardDeck.rankOf(hand[i]))) {

					byte temp1 = hand[i];
					byte temp2 = group[i];
					hand[i] = hand[i - 1];
					group[i] = group[i - 1];
					hand[i - 1] = temp1;

					group[i - 1] = temp2;
					swapped = 1;

				}
			}
		}

		// Without renumbering, ids keep their values, gaps included.
		if (!renumber) {
			return;
		}

		// first group gets number 1
		if (group[0] > 1) {

			byte oldGroup = group[0];
			for (byte i = 0; i < 11; i++) {
				if (group[i] == oldGroup) {
					group[i] = 1;
				}
			}
		}

		// renumber groups consecutively
		for (int i = 1; i < 11; i++) {

			// Ids of 90 and above are left as they are, since buildMelds uses them as marks.
			// Because groups are sorted ascending, each jump closes as it is met: ids 1,1,4,4,7
			// become 1,1,2,2,3.
			if ((group[i] > 0)
					&& (group[i] > group[i - 1] + 1)
					&& group[i] < 90) {

				byte oldGroup = group[i];
				for (int i2 = i; i2 < 11; i2++) {
					if (group[i2] == oldGroup) {
						group[i2] = (byte) (group[i - 1] + 1);
					}
				}
			}
		}

		return;
	}

	/**
	 * Groups the cards greedily in their current order. Each candidate group first takes every
	 * remaining slot, and countRunLength keeps only the stretch that forms a valid group.
	 */
	public final void enumerateMelds(byte[] groups, byte[] cards, int minRun, int adjGap) {

		// reset groups, find groups
		clearArray(groups);
		int i = 0;
		byte groupId = 1;
		while (i < 11) {

			// assign the remaining cards to the candidate group
			for (byte i2 = (byte) i; i2 < 11; i2++) {
				groups[i2] = groupId;
			}

			// A nonzero kind means the leading stretch of at least minRun cards was kept;
			// countRunLength already cleared the later slots back to 0.
			if (countRunLength(groupId, groups, cards, minRun, adjGap) != 0) {

				// skip the accepted group
				while (i < 11 && groups[i] == groupId) {
					i++;
				}

				groupId++;

			} else {

				// reset group, next
				groups[i] = 0;
				i++;
			}
		}
	}

	/**
	 * Clears only the first 11 entries.
	 */
	public static void clearArray(byte[] array) {
		for (byte i = 0; i < 11; i++) {
			array[i] = 0;
		}

	}

	// collect the cards of one group and score them
	private final int scoreCardGroup(byte groupId, byte[] marks, byte[] cards, byte[] refGroups, byte[] refCards, short[] weights, int kind, CafeCardsPlayer p) {

		// Shared with evaluateHand; created on first use.
		if (workBuffer == null) {
			workBuffer = new byte[11];
		}

		// no group
		if (groupId == 0) {
			return 0;
		}

		// not valid
		if (kind == 0) {
			return 0;
		}

		// Gathers the cards marked groupId in slot order; marks and cards are parallel arrays.
		int count = 0;
		for (int i = 0; i < 11; i++) {
			if (marks[i] == groupId) {
				workBuffer[count++] = cards[i];
			}
		}

		// Fewer than two cards can form neither a set nor a run.
		if (count < 2) {
			return 0;
		}

		return scoreSequence(workBuffer, count, cards, refGroups, refCards, weights, count == 0 ? kind : kind, p);
	}

	// score a set (value 1) or a suit run (value 2)
	private int scoreSequence(byte[] sequence, int seqSize, byte[] cards, byte[] refGroups, byte[] refCards, short[] weights, int kind, CafeCardsPlayer p) {

		// not valid
		if (kind == 0) {
			return 0;
		}

		if (seqSize < 2) {
			return 0;
		}

		int units = 0;
		byte keptCount = -1;

		// base value grows with the square of the length
		int score = weights[0] * seqSize;
		score += weights[1] * seqSize * seqSize;
		if (kind == 2) {
			score += weights[5];
		}

		// using high cards costs
		for (int z = 0; z < seqSize; z++) {
			// Rank index 0..12 becomes 1..13 points, with high cards capped at 10.
			int rank = CardDeck.rankOf(sequence[z]) + 1;
			if (rank > 10) {
				rank = 10;
			}

			// Each card costs a quarter of its points times weights[4]; a capped card costs 10 *
			// weights[4] >> 2.
			score -= (rank * weights[4]) >> 2;

			// cards that could form other combinations
			int matches;
			// countMatches is given this group's kind, so a set checks only same-suit neighbours
			// and a run only same-rank cards. This rewards cards with another use outside this
			// group.
			if (cards != null && (matches = countMatches(sequence[z], cards, null, 0, kind)) > 0) {
				score += matches * weights[8] / 8;
			}
		}

		// bonus when all cards already share one group in the own hand
		if (refGroups != null && refCards != null) {

			// The bonus needs the first card to sit in a positive group of refGroups and every
			// other card to be either absent from refCards or in that same group. keptCount starts
			// at -1, so if the first card fails the bonus is never given.
			int i = indexOfCard(sequence[0], refCards, 11);

			if (i >= 0 && refGroups[i] > 0) {
				keptCount = 1;

				for (int j = 1; j < seqSize; j++) {
					int i2 = indexOfCard(sequence[j], refCards, 11);
					if (i2 < 0 || refGroups[i2] == refGroups[i]) {
						keptCount++;
					}
				}
			}

			if (keptCount == seqSize) {
				score += weights[7];
			}
		}

		int penalty = 0;
		int deadFactor = 0;

		// card that must not be counted as missing
		byte offered = -1;
		// In phase 3 the card in roundCards[0] is not counted as gone when the played checks below
		// run.
		if (p.getGameInfo().phase == 3) {
			offered = p.getGameInfo().roundCards[0];
		}

		if (kind == 2) {
			// The checks below read slot 0 as the top of the run and the last slot as its bottom.
			sortBySuit(sequence, seqSize, true);

			for (int i = 0; i < seqSize; i++) {

				byte rank2 = CardDeck.rankOf(sequence[i]);

				// top of the run
				if (i == 0) {

					// The closer the top card is to rank index 12, the fewer cards can extend the
					// run upward: rank 12 costs weights[10] * 3, 11 costs 20, and 10 costs
					// weights[10].
					if (rank2 == 12) {
						penalty += weights[10] * 3;
					}
					if (rank2 == 11) {
						penalty += 20;
					}
					if (rank2 == 10) {
						penalty += weights[10];
					}

				// bottom of the run
				} else if (i == seqSize - 1) {

					// Bottom ranks 0, 1 and 2 cost progressively less, mirroring the top-end
					// penalties.
					if (rank2 == 0) {
						penalty += (weights[10] + weights[4]) * 3;
					}
					if (rank2 == 1) {
						penalty += (10 + weights[4]) << 1;
					}
					if (rank2 == 2) {
						penalty += weights[10] + weights[4];
					}
				}

				// gap in the run
				if (i > 0) {

					// prev is the rank directly below the previous card. For cards 9 then 7, prev
					// is 8, which differs from 7, so weights[11] is added; if the 8 of that suit
					// reads as played, weights[12] * 5 more is added and deadFactor rises by 2.
					byte prev = (byte) (CardDeck.rankOf(sequence[i - 1]) - 1);
					if (rank2 != prev) {

						penalty += weights[11];
						if (p != null && weights[12] != 0) {
							byte candidate = CardDeck.makeCard((CardDeck.suitOf(sequence[0])), prev);

							if (isCardPlayed(candidate, p)) {
								penalty += weights[12] * 5;
								deadFactor += 2;
							}
						}
					}
				}

				// extension cards already out
				if (p != null && weights[12] != 0) {

					// The card one above the top costs weights[12] * (deadFactor + 1) if it reads
					// as played and is not in cards. Each such card raises the factor, so
					// successive dead extensions cost more.
					if (i == 0 && rank2 < 12) {
						byte candidate = CardDeck.makeCard(CardDeck.suitOf(sequence[0]), (byte) (rank2 + 1));

						if (candidate != offered && isCardPlayed(candidate, p)) {

							if (indexOfCard(candidate, cards, 11) < 0) {
								penalty += weights[12] * (deadFactor + 1);
								deadFactor++;
							}
						}
					}

					if (i == seqSize - 1 && rank2 > 0) {
						byte candidate = CardDeck.makeCard(CardDeck.suitOf(sequence[0]), (byte) (rank2 - 1));

						if (candidate != offered && isCardPlayed(candidate, p)) {

							if (indexOfCard(candidate, cards, 11) < 0) {
								penalty += weights[12] * (deadFactor + 1);
								deadFactor++;
							}
						}
					}
				}

				// For hand strength below 7, deadFactor is halved after each card, so escalation
				// fades along the run.
				if (p.getHandStrength() < 7) {
					deadFactor >>= 1;
				}
			}

		} else if (p != null && weights[12] > 0) {

			// same rank in the other suits already out
			byte rank2 = CardDeck.rankOf(sequence[0]);
			// Checks the card of this rank in each of the four suits. The set's own cards are
			// found in cards and skipped.
			for (byte i2 = 0; i2 < 4; i2++) {
				byte candidate = CardDeck.makeCard(i2, rank2);

				if (candidate == offered) {
					continue;
				}
				if (!isCardPlayed(candidate, p)) {
					continue;
				}

				if (indexOfCard(candidate, cards, 11) >= 0) {
					continue;
				}

				penalty += weights[12] * (deadFactor + 1);
				// deadFactor goes 0, 1, 3, 7, so successive dead cards cost weights[12] times 1,
				// 2, 4 and 8.
				deadFactor += deadFactor + 1;
			}
		}

		// limit the penalty
		if (penalty > score >> 1) {
			// Penalty above half the score counts only a quarter: with score 100 and penalty 90,
			// the penalty becomes 50 + (40 >> 2) = 60.
			penalty = (score >> 1) + ((penalty - (score >> 1)) >> 2);

		}

		if (seqSize >= 3) {
			// Groups of three or more gain weights[2] * (seqSize + 1) and take only a quarter of
			// the penalty; pairs take the full penalty.
			units = score + weights[2] * (seqSize + 1) - (penalty >> 2);
		} else {
			units = score - penalty;
		}

		// random noise depending on the player's risk level
		if (p != null) {

			// The noise span grows with a quarter of units, is flipped and doubled when negative,
			// and is at least 20: units 200 gives 60, and units -200 gives -40, which becomes 80.
			int minRnd = 10 + (units >> 2);
			if (minRnd < 0) {
				minRnd *= -2;
			}
			if (minRnd < 20) {
				minRnd = 20;
			}

			// The difference of two draws with the same bound is centred on zero, and a higher
			// risk level divides it down more.
			units += (nextRandom(minRnd) - nextRandom(minRnd)) / (3 + p.getRiskLevel());
		}

		return units;
	}

	// validate all groups of the hand
	final void regroupMelds(byte[] hand, byte[] group, int adjGap, int minRun) {

		// Sorts by group size and renumbers, then each countRunLength call strips the members that
		// don't fit groups 1 to 11; only that clearing side effect is used here.
		sortHand(hand, group, true, true);

		for (byte i = 1; i <= 11; i++) {
			countRunLength(i, group, hand, minRun, adjGap);
		}
	}

	// count how well a card fits with other cards in the hand
	private int countMatches(byte card, byte[] cards, byte[] groups, int gap, int kind) {
		int bonus = 0;

		int search = -1;

		// same rank
		if (kind != 1) {
			// Kind 1 skips the same-rank check and kind 2 skips the neighbour check; kind 0 runs
			// both.
			search = findSameRankIndex(card, cards, -1);
			if (search >= 0) {
				bonus += 7;
			}
		}

		// nearby rank, same suit
		if (kind != 2) {
			search = findNearbyIndex(card, cards, gap, -1);
			if (search >= 0) {
				bonus += 7;
			}
		}

		// size of the matching card's group
		if (search >= 0 && groups != null) {
			if (groups[search] > 0) {
				int myLen = CardDeck.countCard(groups[search], groups, 11);
				if (myLen >= 3) {
					// A partner group of 3 adds 7 and a partner group of 2 adds 2.
					bonus += (myLen << 1) + 1;
				} else {
					bonus += myLen;
				}
			}
		}

		return bonus;
	}

	// score a grouped hand
	final int evaluateHand(byte[] handVals, byte[] handGroups, byte[] refCards, byte[] refGroups, short[] weights,
			int minRun, int adjGap, boolean genuine, CafeCardsPlayer p) {

		if (workBuffer == null) {
			workBuffer = new byte[11];
		}

		int score = 0;

		byte groupId = 1;
		byte topGroup = 1;
		int bigLen = 0;
		int looseTotal = 0;

		// highest group id
		for (int i = 0; i < 11; i++) {
			if (handGroups[i] > topGroup) {
				topGroup = handGroups[i];
			}
		}
		if (topGroup > 90) {
			topGroup = 90;
		}

		do {

			// 1 => rank set, 2 => suit run
			bigLen = countRunLength(groupId, handGroups, handVals, minRun, adjGap);
			if (bigLen == 0) {
				// In a do-while, continue jumps to the condition, so groupId still advances.
				continue;
			}

			int count = 0;
			for (int i = 0; i < 11; i++) {
				if (handGroups[i] == groupId) {
					workBuffer[count++] = handVals[i];
				}
			}

			if (count < minRun) {
				continue;
			}

			// countRunLength may have already cleared unfitting members, so only the cards that
			// remain in the group are scored.
			score += scoreSequence(workBuffer, count, handVals, refGroups, refCards, weights, bigLen, p);

		} while (++groupId <= topGroup);

		// cards outside valid groups
		for (byte i = 0; i < 11; i++) {

			// Vacant slots are forced to group 0 and are not scored.
			if (handVals[i] <= -1) {
				handGroups[i] = 0;
				continue;
			}
			// bigLen is reused here as the size of this card's group; it is 0 for an ungrouped
			// card.
			bigLen = CardDeck.countCard(handGroups[i], handGroups, 11);
			if (handGroups[i] == 0) {
				bigLen = 0;
			}

			int points = CardDeck.rankOf(handVals[i]) + 1;
			if (points > 10) {
				points = 10;
			}

			// ungrouped card that could still combine
			if (handGroups[i] == 0) {

				// Kind 0 runs both checks, so a loose card that can join anything earns weights[8]
				// / 10 per match point.
				int matches = countMatches(handVals[i], handVals, handGroups, adjGap, 0);

				if (matches > 0) {
					score += matches * weights[8] / 10;
				}
			}

			// penalty for loose cards
			if (handGroups[i] == 0 || bigLen < 3) {

				if (bigLen > 1) {
					points--;
				}

				score -= points * weights[4] + weights[3];
			}

			if (bigLen < 3) {
				looseTotal += points;
			}
		}

		// few loose points left
		if (looseTotal <= 10) {
			score += weights[9];
		}

		return score;
	}

	// random search for a better grouping
	final void improveMelds(byte[] handVals, byte[] handClasses, short[] weights, int minRun, int adjGap, int passes,
			CafeCardsPlayer p) {

		byte firstPass = 1;
		int bestScore = 0;
		byte maxGroup = 0;

		if (minRun < 2) {
			minRun = 2;
		}

		// number of attempts
		int attempts = passes * 20 / 10;

		if (handVals[10] == -1) {
			attempts -= attempts >> 2;
		}

		if (attempts < 8) {
			attempts = 8;
		}

		if (tryGroups == null) {
			bestGroups = new byte[11];
			bestCards = new byte[11];

			tryCards = new byte[11];
			tryGroups = new byte[11];
		}

		// copy working arrays
		for (byte i = 0; i < 11; i++) {

			bestGroups[i] = handClasses[i];
			bestCards[i] = handVals[i];

			if (bestGroups[i] > maxGroup) {
				maxGroup = bestGroups[i];
			}
		}

		// no groups yet
		if (maxGroup == 0) {
			enumerateMelds(bestGroups, bestCards, minRun, adjGap);
		}

		sortHand(bestCards, bestGroups, true, false);

		while (attempts > 0) {

			boolean changed = false;

			maxGroup = 0;
			int score = 0;

			// Each attempt restarts from the best grouping so far, so changes never build on a
			// rejected attempt.
			for (int i = 0; i < 11; i++) {
				tryCards[i] = bestCards[i];
				tryGroups[i] = bestGroups[i];

				if (tryGroups[i] > maxGroup) {
					maxGroup = tryGroups[i];
				}
			}

			// Example with minRun 3 and passes 20: the bound is 11 + 5 = 16, and a draw of 16 is
			// compressed to 7 + (9 >> 2) = 9.
			int steps = nextRandom(((minRun - 1) * 11 >> 1) + (passes >> 2));

			if (steps == 0) {
				steps = 1;
			}
			if (steps > 7) {
				steps = 7 + (steps - 7 >> 2);
			}

			// first pass evaluates the start grouping
			if (firstPass != 0) {
				steps = 0;
			}

			// Starts at a random slot and advances by one plus a random step, wrapping past slot
			// 10.
			for (int i = nextRandom(11); steps-- > 0; i += 1 + nextRandom(9)) {

				while (i >= 11) {
					i -= 11;
				}

				if (tryCards[i] == -1) {
					continue;
				}

				// grouped cards are moved only sometimes
				if (tryGroups[i] != 0 && nextRandom(100) >= weights[13]) {
					continue;
				}

				int setPartner = -1;
				int runPartner = -1;

				// same rank partner
				setPartner = findSameRankIndex(tryCards[i], tryCards, -1);
				if (setPartner > -1) {

					// A partner already in the same positive group offers no new grouping.
					if (tryGroups[i] == tryGroups[setPartner] && tryGroups[setPartner] > 0) {
						setPartner = -1;
					}
				}

				// run partner
				if (setPartner < 0 || nextRandom(100) < weights[6]) {
					runPartner = findNearbyIndex(tryCards[i], tryCards, adjGap, -1);
					if (runPartner > -1) {

						if (tryGroups[i] == tryGroups[runPartner] && tryGroups[runPartner] > 0) {
							runPartner = -1;
						}
					}

					if (runPartner >= 0) {
						setPartner = -1;
					}
				}

				if (setPartner >= 0) {
					if (tryGroups[setPartner] == 0) {

						// new group
						maxGroup++;
						tryGroups[setPartner] = maxGroup;
						tryGroups[i] = maxGroup;

						// When minRun is above 2 a pair alone would be dissolved, so by chance
						// through weights[14] the search pulls in cards that are ungrouped or
						// alone in their group and whose matching card is in the new group. If
						// none join, changed stays false for this step.
						if (minRun > 2) {

							if (nextRandom(100) < weights[14]) {

								// add further cards of the same rank
								for (byte i2 = 0; i2 < 11; i2++) {

									if (tryGroups[i2] != 0 && CardDeck.countCard(tryGroups[i2], tryGroups, 11) != 1) {
										continue;
									}

									int match = findSameRankIndex(tryCards[i2], tryCards, -1);

									if (match < 0) {
										continue;
									}
									if (tryGroups[match] != maxGroup) {
										continue;
									}

									tryGroups[i2] = maxGroup;
									changed = true;
									steps--;
								}
							}

						} else {
							changed = true;
						}

					} else if (CardDeck.countCard(tryGroups[setPartner], tryGroups, 11) == 1
							|| isRankSet(tryGroups[setPartner], tryCards, tryGroups)) {
						tryGroups[i] = tryGroups[setPartner];
						changed = true;
					}
				} else if (runPartner >= 0) {
					if (tryGroups[runPartner] == 0) {

						// new group
						maxGroup++;
						tryGroups[runPartner] = maxGroup;
						tryGroups[i] = maxGroup;

						if (minRun > 2) {

							if (nextRandom(100) < weights[14]) {

								// add further cards of the run
								for (byte i2 = 0; i2 < 11; i2++) {

									if (tryGroups[i2] != 0 && CardDeck.countCard(tryGroups[i2], tryGroups, 11) != 1) {
										continue;
									}

									int match = findNearbyIndex(tryCards[i2], tryCards, adjGap, -1);

									if (match < 0) {
										continue;
									}
									if (tryGroups[match] != maxGroup) {
										continue;
									}

									tryGroups[i2] = maxGroup;
									changed = true;
									steps--;
								}
							}

						} else {
							changed = true;
						}

					} else if (CardDeck.countCard(tryGroups[runPartner], tryGroups, 11) == 1
							|| isSuitRun(tryGroups[runPartner], tryCards, tryGroups)) {
						tryGroups[i] = tryGroups[runPartner];
						changed = true;
					}
				}
			}

			// The first pass is always evaluated so that bestScore starts from the initial
			// grouping.
			if (changed || firstPass != 0) {

				// remove groups that are too small
				for (byte i = 0; i < 11; i++) {
					// Any group below minRun is dissolved; maxGroup is borrowed here to hold the
					// id being cleared.
					if (tryGroups[i] > 0 && CardDeck.countCard(tryGroups[i], tryGroups, 11) < minRun) {

						maxGroup = tryGroups[i];
						for (byte i2 = i; i2 < 11; i2++) {
							if (tryGroups[i2] == maxGroup) {
								tryGroups[i2] = 0;
							}
						}
					}
				}

				sortHand(tryCards, tryGroups, true, false);

				// The original hand serves as reference, so groups that match the caller's
				// existing groups earn the weights[7] bonus.
				score = evaluateHand(tryCards, tryGroups, handVals, handClasses, weights, minRun, adjGap, false, p);

				// Sorted again because evaluateHand may have cleared group members.
				sortHand(tryCards, tryGroups, true, false);

				// keep the better grouping
				if (firstPass != 0 || score > bestScore) {

					bestScore = score;

					for (byte i = 0; i < 11; i++) {
						bestGroups[i] = tryGroups[i];
						bestCards[i] = tryCards[i];
					}
				}
			}

			attempts--;
			firstPass = 0;
		}

		// merge groups of the same kind that belong together
		int j = 0;

		for (byte i = 0; i < 11 - 1; i++) {
			if (bestGroups[i] <= 0) {
				continue;
			}

			// Minimum length 2 with gap 0; the call also clears members of bestGroups that don't
			// fit.
			int kind = countRunLength(bestGroups[i], bestGroups, bestCards, 2, 0);
			byte groupId = bestGroups[i];
			byte mergeInto = -1;
			if (kind != 0) {
				for (j = i + 1; j < 11; j++) {
					if (bestGroups[j] <= 0) {
						continue;
					}
					if (bestGroups[j] == groupId) {
						continue;
					}
					if (kind != countRunLength(bestGroups[j], bestGroups, bestCards, 2, 0)) {
						continue;
					}

					int match;
					// Looks for another group of the same kind holding a card that matches this
					// slot's card, by rank for sets and by suit neighbour for runs; all of this
					// group's cards are then relabelled into it.
					if (kind == 1) {
						match = findSameRankIndex(bestCards[i], bestCards, -1);
					} else {
						match = findNearbyIndex(bestCards[i], bestCards, adjGap, -1);
					}

					if (match < 0) {
						continue;
					}
					if (bestGroups[match] != bestGroups[j]) {
						continue;
					}
					if (bestGroups[match] <= 0) {
						continue;
					}

					mergeInto = bestGroups[match];
					break;
				}
			}

			if (mergeInto > 0) {
				for (j = 0; j < 11; j++) {
					if (bestGroups[j] != groupId) {
						continue;
					}
					bestGroups[j] = mergeInto;
				}
			}
		}

		// The final sort with the size bonus puts larger groups first and renumbers them from 1.
		sortHand(bestCards, bestGroups, true, true);

		// write back
		for (byte i = 0; i < 11; i++) {

			// Card order is written back too, so the caller's hand comes back reordered.
			handClasses[i] = bestGroups[i];
			handVals[i] = bestCards[i];
		}

		return;
	}

	// deterministic grouping: choose between rank sets and suit runs
	final void buildMelds(byte[] hand, byte[] group, short[] weights, int minRun, int adjGap, CafeCardsPlayer p) {

		if (groupMarks == null) {
			groupMarks = new byte[11];
		}

		byte nextGroup = 1;

		for (byte i = 0; i < 11; i++) {
			this.hand[i] = hand[i];
			groupMarks[i] = 0;
		}

		// The scan below treats cards of one rank as a contiguous block starting at slot i.
		sortByRank(this.hand, 11, false);

		int i = 0;
		while (i < 11) {

			if (this.hand[i] == -1 || groupMarks[i] != 0) {
				i++;
				continue;
			}

			byte rank = rankOf(this.hand[i]);

			// setLen: cards of this rank, runLen: longest run
			int setLen = 0;
			int runLen = 0;
			int runMark = 0;
			byte runCount = 0;

			// Each unclaimed card of the block counts toward the set and gets its own temporary
			// mark, 99 minus its position in the block; a run is then collected from it under the
			// same mark.
			for (int j = i; j < 11 && CardDeck.rankOf(this.hand[j]) == rank; j++) {

				if (groupMarks[j] == 0) {
					setLen++;

					// temporary mark
					groupMarks[j] = (byte) (99 - runCount);
				}

				// collect the run starting at this card
				byte suit = suitOf(this.hand[j]);
				int len = 1;
				for (int i3 = j + 1; i3 < 11; i3++) {

					byte nextRank = rankOf(this.hand[i3]);
					byte nextSuit = suitOf(this.hand[i3]);

					if (nextSuit != suit || groupMarks[i3] != 0) {
						continue;
					}

					// A same-suit, unclaimed card joins when its rank is at most rank + adjGap +
					// len: from rank 4 with adjGap 0, a 5 joins (len 2) and then a 6 (len 3).
					if (nextRank > rank + adjGap + len) {
						continue;
					}

					len++;
					groupMarks[i3] = (byte) (99 - runCount);
				}

				// The longest run and its mark are kept; a tie keeps the earlier one.
				if (len > runLen) {
					runLen = len;
					runMark = 99 - runCount;
				}
				runCount++;
			}

			// equal length: compare both variants
			if (setLen == runLen && setLen >= minRun) {

				// On a tie both variants are scored. The set's slots are marked 90 for scoring,
				// with their run marks saved in this.group and restored afterwards. The scores
				// include noise, and an equal score favours the set.
				int runScore = scoreCardGroup((byte) runMark, groupMarks, this.hand, group, hand, weights, 2, p);

				for (int i2 = i; i2 < i + setLen; i2++) {

					this.group[i2] = groupMarks[i2];
					groupMarks[i2] = 90;
				}

				int setScore = scoreCardGroup((byte) 90, groupMarks, this.hand, group, hand, weights, 1, p);

				for (int i2 = i; i2 < i + setLen; i2++) {
					groupMarks[i2] = this.group[i2];
				}

				if (runScore > setScore) {
					setLen = 0;
				} else {
					runLen = 0;
				}
			}

			// A set claims slots i to i + setLen - 1, which assumes the unclaimed same-rank cards
			// start at i.
			if (setLen > runLen && setLen >= minRun) {
				// rank set
				for (int i2 = i; i2 < i + setLen; i2++) {
					groupMarks[i2] = nextGroup;
				}
				nextGroup++;
				i += setLen;

			} else if (runLen >= minRun) {

				// suit run
				for (int i2 = i; i2 < 11; i2++) {
					// i is not advanced after a run; if the run claimed slot i it is skipped next
					// time, otherwise its rank block is scanned again without the run's cards.
					if (groupMarks[i2] == runMark) {
						groupMarks[i2] = nextGroup;
					}
				}
				nextGroup++;

			} else {
				i++;
			}

			// clear temporary marks
			for (int i2 = 0; i2 < 11; i2++) {
				// Final ids stay below 90, and the trial 90 marks were already restored, so this
				// clears only the leftover run marks.
				if (groupMarks[i2] > 90) {
					groupMarks[i2] = 0;
				}
			}
		}

		// list hand in group order
		for (int i3 = 0; i3 < 11; i3++) {
			hand[i3] = -1;
		}

		int i2 = 0;

		// Every slot is either grouped with an id below nextGroup or unmarked, so these two loops
		// write all 11 entries.
		for (int i3 = 1; i3 < nextGroup; i3++) {

			for (int i4 = 0; i4 < 11; i4++) {

				if (groupMarks[i4] != i3) {
					continue;
				}

				hand[i2] = this.hand[i4];
				group[i2] = (byte) i3;

				i2++;
			}
		}

		// ungrouped rest
		for (int i3 = 0; i3 < 11; i3++) {

			if (groupMarks[i3] != 0) {
				continue;
			}

			hand[i2] = this.hand[i3];
			group[i2] = 0;

			i2++;
		}

		return;
	}

	// index of another card with the same rank, searched cyclically
	final int findSameRankIndex(byte card, byte[] cards, int start) {
		// A start of -1 picks a random slot and 11 wraps to 0; the search goes once around all 11
		// slots and skips entries equal to the card itself.
		int begin = nextRandom(11);
		if (start >= 0) {
			begin = start;
		}
		if (begin == 11) {
			begin = 0;
		}
		int idx = begin;
		byte rank = CardDeck.rankOf(card);
		do {
			if (cards[idx] != card && CardDeck.rankOf(cards[idx]) == rank) {
				return idx;
			}
			if (++idx == 11) {
				idx = 0;
			}
		} while (idx != begin);
		return -1;
	}

	// index of another card of the same suit within gap + 1 ranks, searched cyclically
	final int findNearbyIndex(byte card, byte[] cards, int gap, int start) {
		// The card matches when it has the same suit and is within gap + 1 ranks in either
		// direction, so gap 0 means adjacent ranks. Entries equal to the card are skipped.
		int begin = nextRandom(11);
		if (start >= 0) {
			begin = start;
		}
		if (begin == 11) {
			begin = 0;
		}
		int idx = begin;
		byte rank = CardDeck.rankOf(card);
		byte suit = CardDeck.suitOf(card);
		do {
			if (cards[idx] != card && CardDeck.suitOf(cards[idx]) == suit
					&& Math.abs(CardDeck.rankOf(cards[idx]) - rank) <= gap + 1) {
				return idx;
			}
			if (++idx == 11) {
				idx = 0;
			}
		} while (idx != begin);
		return -1;
	}

	// true if two cards of the group share a suit
	public static boolean isSuitRun(int group, byte[] cards, byte[] groups) {
		byte suit = -1;
		if (group == 0) {
			return false;
		}
		// Returns true once a later member shares the first member's suit; isRankSet below does
		// the same for rank.
		for (int i = 0; i < 11; i++) {
			if (groups[i] == group) {
				if (suit < 0) {
					suit = CardDeck.suitOf(cards[i]);
				} else if (suit == CardDeck.suitOf(cards[i])) {
					return true;
				}
			}
		}
		return false;
	}

	// true if two cards of the group share a rank
	public static boolean isRankSet(byte group, byte[] cards, byte[] groups) {
		byte rank = -1;
		if (group == 0) {
			return false;
		}
		for (int i = 0; i < 11; i++) {
			if (groups[i] == group) {
				if (rank < 0) {
					rank = CardDeck.rankOf(cards[i]);
				} else if (rank == CardDeck.rankOf(cards[i])) {
					return true;
				}
			}
		}
		return false;
	}

	// kind of a group: 0 invalid, 1 rank set, 2 suit run; clears the unused members of the group
	private static int countRunLength(byte group, byte[] groups, byte[] cards, int minLength, int gap) {
		int kind = 0;
		int first = 0;
		int count = 0;
		int skipped = 0;
		byte base = 0;
		int direction = 0;
		// The first member is the base. Later members extend a set if they share its rank, or a
		// run if they share its suit and lie within count + gap ranks in the direction set by the
		// first suit match. The first member that fits neither stops the scan, and a lone member
		// leaves kind at 0.
		for (int j = 0; j < 11; j++) {
			if (group == groups[j]) {
				if (count == 0) {
					base = cards[j];
					count++;
					first = j;
				} else if (CardDeck.rankOf(cards[j]) == CardDeck.rankOf(base)) {
					if (kind == 0) {
						kind = 1;
						count++;
					} else if (kind == 1) {
						count++;
					} else {
						j = 11;
					}
				} else if (CardDeck.suitOf(cards[j]) == CardDeck.suitOf(base)) {
					if (direction == 0) {
						if (CardDeck.rankOf(cards[j]) > CardDeck.rankOf(base)) {
							direction = 1;
						} else {
							direction = 2;
						}
					}
					if (CardDeck.rankOf(cards[j]) <= CardDeck.rankOf(base) + count + gap
							&& CardDeck.rankOf(cards[j]) > CardDeck.rankOf(base) && direction == 1
							|| CardDeck.rankOf(base) <= CardDeck.rankOf(cards[j]) + count + gap
							&& CardDeck.rankOf(base) > CardDeck.rankOf(cards[j]) && direction == 2) {
						if (kind == 0) {
							kind = 2;
							count++;
						} else if (kind == 2) {
							count++;
						} else {
							j = 11;
						}
					} else {
						j = 11;
					}
				} else {
					j = 11;
				}
			} else if (count > 0) {
				skipped++;
			}
		}
		int clearFrom;
		// Example: group 1 on slots 0-3 holding 5, 6, 7 and 9 of one suit, with gap 0. The 9
		// exceeds 5 + 3, so the scan stops; slot 3 is cleared from first + count + skipped = 3,
		// and the result is 2 if minLength is 3 or less.
		if (count < minLength) {
			clearFrom = 0;
			kind = 0;
		} else {
			clearFrom = first + count + skipped;
		}
		for (int j = clearFrom; j < 11; j++) {
			if (groups[j] == group) {
				groups[j] = 0;
			}
		}
		return kind;
	}

	// prepare for incoming game
	protected final void resetState() {

		// Loops over engine.playerCount, so the tables from allocateTables must cover every
		// player.
		for (int p = 0; p < engine.playerCount; p++) {
			nextPlayedSlot[p] = 0;
			for (int i = 0; i < cardsPlayed[p].length; i++) {
				cardsPlayed[p][i] = -1;
			}

			if (exchanged != null) {
				cntExchanged[p] = 0;
				for (int i = 0; i < exchanged[p].length; i++) {
					exchanged[p][i] = -1;
				}
			}
		}

		// deckSize comes from CardDeck; every card becomes unplayed again.
		for (int i = 0; i < deckSize; i++) {
			playedFlags[i] = false;
		}

		for (int i = 0; i < 4; i++) {
			suitCounters[i] = 0;
		}

		for (int i = 0; i <= 13; i++) {
			rankCounters[i] = 0;
		}
	}

	// allocate tracking tables for the game type
	protected final void allocateTables() {

		// Type 0 allocates nothing. Types 1 and 2 get four 13-card buffers, and type 3 two 30-card
		// buffers plus exchange tables and fresh scratch arrays.
		switch (engine.getGameType()) {
			case 0:
				return;
			case 1:
			case 2:
				cardsPlayed = new byte[4][13];
				nextPlayedSlot = new int[13];
				break;
			case 3:
				cardsPlayed = new byte[2][30];
				nextPlayedSlot = new int[11];

				hand = new byte[11];

				group = new byte[11];

				// exchanged cards
				exchanged = new byte[2][30];
				cntExchanged = new int[2];
				break;
			default:
				break;
		}

		rankCounters = new int[14];
		suitCounters = new int[4];
		playedFlags = new boolean[deckSize];
		hints = new int[10];
		playerRankCounters = new int[engine.playerCount][14];
		playerSuitCounters = new int[engine.playerCount][4];
	}

	protected final void recordPlayed(int who, byte card) {

		// The ring buffer overwrites the player's oldest entry once it is full.
		cardsPlayed[who][nextPlayedSlot[who]++] = card;
		if (nextPlayedSlot[who] >= cardsPlayed[who].length) {

			nextPlayedSlot[who] = 0;

		}

		// count each card only once
		if (playedFlags[card] == false) {

			playedFlags[card] = true;
			byte rank = rankOf(card);
			byte suit = suitOf(card);

			rankCounters[rank]++;
			suitCounters[suit]++;

			playerRankCounters[who][rank]++;
			playerSuitCounters[who][suit]++;

			// rank 0 is also counted in slot 13
			if (rank == 0) {
				// Rank 0 is counted both in slot 0 and in slot 13.
				rankCounters[13]++;
				playerRankCounters[who][13]++;
			}
		}
	}

	protected final void recordPassed(int player, byte card) {
		// Past 30 cards, further cards are dropped.
		if (cntExchanged[player] >= 30) {
			return;
		}

		exchanged[player][cntExchanged[player]] = card;
		cntExchanged[player]++;
	}

	// tracker queries; a non-null player adds noise

	public final boolean isCardPlayed(byte card, CafeCardsPlayer p) {

		// In game type 1 the special card is always answered exactly, with no noise.
		if (engine.getGameType() == 1 && card == CardConstants.SPECIAL_CARD) {
			return playedFlags[card];
		}

		// noise condition
		if (p != null) {
			// The exact answer is given only when applyNoise returns 5 unchanged; otherwise the
			// answer comes from nextRandom(10) < 5.
			if (p.applyNoise(5, 0, 10) != 5) {
				if (nextRandom(10) < 5) {
					return true;
				}
				return false;
			}
		}

		return playedFlags[card];
	}

	public final int rankAvailability(byte rank, CafeCardsPlayer p) {

		// base truth
		if (p == null) {
			return rankCounters[rank];
		}

		return p.applyNoise(rankCounters[rank], 0, 4);
	}

	public final int countPlayedInSuit(byte suit, CafeCardsPlayer p) {

		// base truth
		if (p == null) {
			return suitCounters[suit];
		}

		return p.applyNoise(suitCounters[suit], 0, 13);
	}

	public final int suitPlayCount(int player, byte suit, CafeCardsPlayer p) {

		return p == null ? playerSuitCounters[player][suit] : p.applyNoise(playerSuitCounters[player][suit], 0, 13);
	}

	public final byte highestUnplayed(byte suit, CafeCardsPlayer p) {

		byte highest = -1;

		// The loop runs upward, so the last unplayed rank found is the highest; -1 means every
		// rank is played.
		for (byte i = 1; i <= 13; i++) {
			if (playedFlags[makeCard(suit, i)] != false) {
				continue;
			}

			highest = i;
		}

		// base truth
		if (p == null) {
			return highest;
		}

		return (byte) p.applyNoise(highest, 0, 13);
	}

	public final byte lowestUnplayed(byte suit, CafeCardsPlayer p) {

		byte lowest = -1;

		// The loop runs downward, so the last assignment is the lowest unplayed rank.
		for (byte i = 13; i >= 1; i--) {
			if (playedFlags[makeCard(suit, i)] != false) {
				continue;
			}

			lowest = i;
		}

		// base truth
		if (p == null) {
			return lowest;
		}

		return (byte) p.applyNoise(lowest, 0, 13);
	}

	public final int playedAbove(byte suit, byte rank, CafeCardsPlayer p) {

		int sum = 0;

		byte start = (byte) (rank + 1);
		for (byte i = start; i <= 13; i++) {
			if (playedFlags[makeCard(suit, i)] == false) {
				continue;
			}

			sum++;
		}

		// base truth
		if (p == null) {
			return sum;
		}

		// The noise upper bound equals the number of ranks scanned.
		return (byte) p.applyNoise(sum, 0, 13 - start + 1);
	}

	public final int countPlayedBelow(byte suit, byte rank, CafeCardsPlayer p) {

		int sum = 0;

		for (byte i = 0; i < rank; i++) {
			if (playedFlags[makeCard(suit, i)] == false) {
				continue;
			}

			sum++;
		}

		// base truth
		if (p == null) {
			return sum;
		}

		return (byte) p.applyNoise(sum, 0, rank);
	}

	// count of played cards higher than given
	public final int countPlayerCards(int player, byte suit, byte rank, CafeCardsPlayer p) {

		int sum = 0;

		// Only this player's ring buffer is searched, so older cards that were overwritten are not
		// counted; empty slots are -1.
		for (byte i = 0; i < cardsPlayed[player].length; i++) {
			byte card;

			if ((card = cardsPlayed[player][i]) <= -1) {
				continue;
			}
			if (CardDeck.suitOf(card) != suit) {
				continue;
			}

			if (displayRank(card) <= rank) {
				continue;
			}

			sum++;
		}

		// base truth
		if (p == null) {
			return sum;
		}

		return (byte) p.applyNoise(sum, 0, 13 - rank + 1);
	}

	public final int countPlayerSignals(int player, byte suit, byte rank, CafeCardsPlayer p) {

		int sum = 0;

		for (byte i = 0; i < cardsPlayed[player].length; i++) {

			byte card;

			if ((card = cardsPlayed[player][i]) <= -1) {
				continue;
			}
			if (CardDeck.suitOf(card) != suit) {
				continue;
			}

			// Counts the player's cards in the suit whose display rank is below 7.
			if (CardDeck.displayRank(card) < 7) {
				sum++;
			}

		}

		// base truth
		if (p == null) {
			return sum;
		}

		return (byte) p.applyNoise(sum, 0, 6);
	}

	public final boolean opponentDiscarded(int player, byte card, CafeCardsPlayer p) {

		boolean yes = CardDeck.indexOfCard(card, cardsPlayed[player], cardsPlayed[player].length) >= 0;

		if (p == null || p.applyNoise(5, 0, 10) == 5) {
			return yes;
		}

		// When noise applies, the answer comes from nextRandom(100) < 50 rather than from the
		// record.
		return nextRandom(100) < 50 ? false : true;
	}

	public final boolean opponentPickedUp(int player, byte card, CafeCardsPlayer p) {

		boolean yes = CardDeck.indexOfCard(card, exchanged[player], exchanged[player].length) >= 0;

		if (p == null || p.applyNoise(5, 0, 10) == 5) {
			return yes;
		}

		return nextRandom(100) < 50 ? false : true;
	}

	public final byte getWinningSuit(byte trump) {

		// findTrickWinner returns a seat index into trickCards, or a negative value when there is
		// no winner.
		int idx = engine.findTrickWinner(trump);
		if (idx < 0) {
			return -1;
		}

		return CardDeck.suitOf(engine.trickCards[idx]);
	}

	public final byte getWinningRank(byte trump) {

		int idx = engine.findTrickWinner(trump);
		if (idx < 0) {
			return -1;
		}

		return CardDeck.displayRank(engine.trickCards[idx]);
	}

	public final int countSuitInTrick(byte suit) {

		int n = 0;

		for (int i = 0; i < engine.playerCount; i++) {
			if (CardDeck.suitOf(engine.trickCards[i]) != suit) {
				continue;
			}
			n++;
		}

		return n;
	}

	public final boolean isInTrick(byte card) {

		for (int i = 0; i < engine.playerCount; i++) {
			if (engine.trickCards[i] == card) {
				return true;
			}
		}

		return false;
	}

	public final boolean passRecipientHasPlayed(byte card, int player, CafeCardsPlayer p) {

		int target;

		// noise limit
		if (p != null && p.applyNoise(5, 0, 10) != 5) {
			// Here noise makes the answer false rather than random.
			return false;
		}

		target = hints[player + 4];
		// The recipient's seat comes from hints; an unknown seat or an empty trick slot (-1) means
		// it has not played.
		if (target < 0 || engine.trickCards[target] == -1) {
			return false;
		}

		// Only the player's first three passed cards are checked.
		if (CardDeck.indexOfCard(card, engine.passedCards[player], 3) < 0) {
			return false;
		}

		return true;
	}

	public final boolean wasPassedBy(byte card, int player, CafeCardsPlayer p) {

		if (p != null && p.applyNoise(5, 0, 10) != 5) {
			return nextRandom(100) < 50 ? false : true;
		}

		if (CardDeck.indexOfCard(card, engine.passedCards[player], 3) >= 0) {
			return true;
		}

		return false;
	}

	protected final void setHints(int[] array) {
		// hints holds 10 entries, so a longer array throws an index exception.
		for (int i = 0; i < array.length; i++) {
			hints[i] = array[i];
		}
	}

	protected final void setHint(int index, int value) {
		hints[index] = value;
	}

	protected final int getHint(int index) {
		return hints[index];
	}

	public final boolean isPlayerVoid(byte suit, int player, CafeCardsPlayer p) {

		if (p != null && p.applyNoise(5, 0, 10) != 5) {
			// When noise applies, true is returned only when nextRandom(100) is 70 or more.
			return nextRandom(100) < 70 ? false : true;
		}

		// Bit suit of hints[player] marks a void: a value of 5 sets bits 0 and 2, so that player
		// is void in suits 0 and 2.
		if ((hints[player] & (1 << suit)) != 0) {
			return true;
		}

		return false;
	}
}
