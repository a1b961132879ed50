public class CafeCardsAiUtils extends CardDeck implements CardConstants, CardPlayer {

	private CardGameEngine servAi = null;
	private byte[] hand;
	private byte[] group;

	private byte[] workBuffer = null;
	private byte[] trial1;
	private byte[] trial2;
	private byte[] temp1;
	private byte[] temp2;
	private byte[] temp3;

	private byte[][] cardsPlayed = null;
	private int[] cntCardsPlayed = null;

	private boolean[] cardUnlocked = null;
	private int[] rankCounters = null;
	private int[] suitCounters = null;
	private int[][] playerRankCounters = null;
	private int[][] playerSuitCounters = null;
	private byte[][] exchanged = null;
	private int[] cntExchanged = null;
	private int[] stuff = null;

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
		if (this.servAi == null) {
			servAi = server;
			hand = new byte[11];
			group = new byte[11];
		}
	}

	// mark ungrouped cards that could join an existing set or run with the negated group id
	protected final void fillMissingSuits(byte[] trial1, byte[] trial2, byte[] hand, byte[] group) {
		byte idx;

		// sort hand
		sortHand(hand, group, false, false);

		for (idx = 0; idx < 11; idx++) {
			if (trial2[idx] != 0) {
				continue;
			}

			// same rank, group must be a rank set
			int myRank = findSameRankIndex(trial1[idx], hand, -1);
			if (myRank >= 0) {
				if (countRunLength(group[myRank], group, hand, 3, 0) != 1) {
					myRank = -1;
				}
			}

			// adjacent rank, group must be a suit run
			if (myRank < 0) {
				myRank = findNearbyIndex(trial1[idx], hand, 0, -1);
				if (myRank >= 0) {
					if (countRunLength(group[myRank], group, hand, 3, 0) != 2) {
						myRank = -1;
					}
				}
			}

			if (myRank >= 0) {
				trial2[idx] = (byte) -group[myRank];
			}
		}

	}

	// sort cards by group and rank, optionally renumber groups
	public final void sortHand(byte[] hand, byte[] group, boolean melds, boolean bonus) {

		// reset groups of vacant cards
		for (byte i = 0; i < 11; i++) {
			if (hand[i] != -1) {
				continue;
			}

			group[i] = 0;
		}

		// bonus: larger groups get lower values so they sort first
		if (bonus) {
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

			melds = true;
		}

		// bubble sort: vacant cards last, grouped cards first, then by group and rank
		int bouncer = 1;
		while (bouncer != 0) {
			bouncer = 0;

			for (int i = 1; i < 11; i++) {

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
					bouncer = 1;

				}
			}
		}

		if (!melds) {
			return;
		}

		// first group gets number 1
		if (group[0] > 1) {

			byte subject = group[0];
			for (byte i = 0; i < 11; i++) {
				if (group[i] == subject) {
					group[i] = 1;
				}
			}
		}

		// renumber groups consecutively
		for (int i = 1; i < 11; i++) {

			if ((group[i] > 0)
					&& (group[i] > group[i - 1] + 1)
					&& group[i] < 90) {

				byte subject = group[i];
				for (int i2 = i; i2 < 11; i2++) {
					if (group[i2] == subject) {
						group[i2] = (byte) (group[i - 1] + 1);
					}
				}
			}
		}

		return;
	}

	public final void enumerateMelds(byte[] hand, byte[] group, int minRun, int adjGap) {

		// reset groups, find groups
		clearArray(hand);
		int i = 0;
		byte subject = 1;
		while (i < 11) {

			// assign the remaining cards to the candidate group
			for (byte i2 = (byte) i; i2 < 11; i2++) {
				hand[i2] = subject;
			}

			if (countRunLength(subject, hand, group, minRun, adjGap) != 0) {

				// skip the accepted group
				while (i < 11 && hand[i] == subject) {
					i++;
				}

				subject++;

			} else {

				// reset group, next
				hand[i] = 0;
				i++;
			}
		}
	}

	public static void clearArray(byte[] array) {
		for (byte i = 0; i < 11; i++) {
			array[i] = 0;
		}

	}

	// collect the cards of one group and score them
	private final int scoreCardGroup(byte group, byte[] hand, byte[] group2, byte[] intent, byte[] group3, short[] baseLength, int value, CafeCardsPlayer p) {

		if (workBuffer == null) {
			workBuffer = new byte[11];
		}

		// no group
		if (group == 0) {
			return 0;
		}

		// not valid
		if (value == 0) {
			return 0;
		}

		int prj = 0;
		for (int i = 0; i < 11; i++) {
			if (hand[i] == group) {
				workBuffer[prj++] = group2[i];
			}
		}

		if (prj < 2) {
			return 0;
		}

		return scoreSequence(workBuffer, prj, group2, intent, group3, baseLength, prj == 0 ? value : value, p);
	}

	// score a set (value 1) or a suit run (value 2)
	private int scoreSequence(byte[] sequence, int seqSize, byte[] group2, byte[] hand, byte[] group3, short[] baseLength, int value, CafeCardsPlayer p) {

		// not valid
		if (value == 0) {
			return 0;
		}

		if (seqSize < 2) {
			return 0;
		}

		int units = 0;
		byte keptCount = -1;

		// base value grows with the square of the length
		int numberOfCards = baseLength[0] * seqSize;
		numberOfCards += baseLength[1] * seqSize * seqSize;
		if (value == 2) {
			numberOfCards += baseLength[5];
		}

		// using high cards costs
		for (int z = 0; z < seqSize; z++) {
			int rank = CardDeck.rankOf(sequence[z]) + 1;
			if (rank > 10) {
				rank = 10;
			}

			numberOfCards -= (rank * baseLength[4]) >> 2;

			// cards that could form other combinations
			int matches;
			if (group2 != null && (matches = countMatches(sequence[z], group2, null, 0, value)) > 0) {
				numberOfCards += matches * baseLength[8] / 8;
			}
		}

		// bonus when all cards already share one group in the own hand
		if (hand != null && group3 != null) {

			int i = indexOfCard(sequence[0], group3, 11);

			if (i >= 0 && hand[i] > 0) {
				keptCount = 1;

				for (int val = 1; val < seqSize; val++) {
					int i2 = indexOfCard(sequence[val], group3, 11);
					if (i2 < 0 || hand[i2] == hand[i]) {
						keptCount++;
					}
				}
			}

			if (keptCount == seqSize) {
				numberOfCards += baseLength[7];
			}
		}

		int numberOfCards2 = 0;
		int specialRank = 0;

		// card that must not be counted as missing
		byte feed = -1;
		if (p.getGameInfo().phase == 3) {
			feed = p.getGameInfo().roundCards[0];
		}

		if (value == 2) {
			sortBySuit(sequence, seqSize, true);

			for (int i = 0; i < seqSize; i++) {

				byte rank2 = CardDeck.rankOf(sequence[i]);

				// top of the run
				if (i == 0) {

					if (rank2 == 12) {
						numberOfCards2 += baseLength[10] * 3;
					}
					if (rank2 == 11) {
						numberOfCards2 += 20;
					}
					if (rank2 == 10) {
						numberOfCards2 += baseLength[10];
					}

				// bottom of the run
				} else if (i == seqSize - 1) {

					if (rank2 == 0) {
						numberOfCards2 += (baseLength[10] + baseLength[4]) * 3;
					}
					if (rank2 == 1) {
						numberOfCards2 += (10 + baseLength[4]) << 1;
					}
					if (rank2 == 2) {
						numberOfCards2 += baseLength[10] + baseLength[4];
					}
				}

				// gap in the run
				if (i > 0) {

					byte prev = (byte) (CardDeck.rankOf(sequence[i - 1]) - 1);
					if (rank2 != prev) {

						numberOfCards2 += baseLength[11];
						if (p != null && baseLength[12] != 0) {
							byte candidate = CardDeck.makeCard((CardDeck.suitOf(sequence[0])), prev);

							if (isCardPlayed(candidate, p)) {
								numberOfCards2 += baseLength[12] * 5;
								specialRank += 2;
							}
						}
					}
				}

				// extension cards already out
				if (p != null && baseLength[12] != 0) {

					if (i == 0 && rank2 < 12) {
						byte candidate = CardDeck.makeCard(CardDeck.suitOf(sequence[0]), (byte) (rank2 + 1));

						if (candidate != feed && isCardPlayed(candidate, p)) {

							if (indexOfCard(candidate, group2, 11) < 0) {
								numberOfCards2 += baseLength[12] * (specialRank + 1);
								specialRank++;
							}
						}
					}

					if (i == seqSize - 1 && rank2 > 0) {
						byte candidate = CardDeck.makeCard(CardDeck.suitOf(sequence[0]), (byte) (rank2 - 1));

						if (candidate != feed && isCardPlayed(candidate, p)) {

							if (indexOfCard(candidate, group2, 11) < 0) {
								numberOfCards2 += baseLength[12] * (specialRank + 1);
								specialRank++;
							}
						}
					}
				}

				if (p.getHandStrength() < 7) {
					specialRank >>= 1;
				}
			}

		} else if (p != null && baseLength[12] > 0) {

			// same rank in the other suits already out
			byte rank2 = CardDeck.rankOf(sequence[0]);
			for (byte i2 = 0; i2 < 4; i2++) {
				byte candidate = CardDeck.makeCard(i2, rank2);

				if (candidate == feed) {
					continue;
				}
				if (!isCardPlayed(candidate, p)) {
					continue;
				}

				if (indexOfCard(candidate, group2, 11) >= 0) {
					continue;
				}

				numberOfCards2 += baseLength[12] * (specialRank + 1);
				specialRank += specialRank + 1;
			}
		}

		// limit the penalty
		if (numberOfCards2 > numberOfCards >> 1) {
			numberOfCards2 = (numberOfCards >> 1) + ((numberOfCards2 - (numberOfCards >> 1)) >> 2);

		}

		if (seqSize >= 3) {
			units = numberOfCards + baseLength[2] * (seqSize + 1) - (numberOfCards2 >> 2);
		} else {
			units = numberOfCards - numberOfCards2;
		}

		// random noise depending on the player's risk level
		if (p != null) {

			int minRnd = 10 + (units >> 2);
			if (minRnd < 0) {
				minRnd *= -2;
			}
			if (minRnd < 20) {
				minRnd = 20;
			}

			units += (nextRandom(minRnd) - nextRandom(minRnd)) / (3 + p.getRiskLevel());
		}

		return units;
	}

	// validate all groups of the hand
	final void regroupMelds(byte[] hand, byte[] group, int adjGap, int minRun) {

		sortHand(hand, group, true, true);

		for (byte i = 1; i <= 11; i++) {
			countRunLength(i, group, hand, minRun, adjGap);
		}
	}

	// count how well a card fits with other cards in the hand
	private int countMatches(byte hand, byte[] trial1, byte[] group, int minRun, int value) {
		int bonus = 0;

		int search = -1;

		// same rank
		if (value != 1) {
			search = findSameRankIndex(hand, trial1, -1);
			if (search >= 0) {
				bonus += 7;
			}
		}

		// nearby rank, same suit
		if (value != 2) {
			search = findNearbyIndex(hand, trial1, minRun, -1);
			if (search >= 0) {
				bonus += 7;
			}
		}

		// size of the matching card's group
		if (search >= 0 && group != null) {
			if (group[search] > 0) {
				int myLen = CardDeck.countCard(group[search], group, 11);
				if (myLen >= 3) {
					bonus += (myLen << 1) + 1;
				} else {
					bonus += myLen;
				}
			}
		}

		return bonus;
	}

	// score a grouped hand
	final int evaluateHand(byte[] handVals, byte[] handGroups, byte[] trial1, byte[] group, short[] baseLength,
			int minRun, int adjGap, boolean genuine, CafeCardsPlayer p) {

		if (workBuffer == null) {
			workBuffer = new byte[11];
		}

		int numberOfCards = 0;

		byte subject = 1;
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
			bigLen = countRunLength(subject, handGroups, handVals, minRun, adjGap);
			if (bigLen == 0) {
				continue;
			}

			int prj = 0;
			for (int i = 0; i < 11; i++) {
				if (handGroups[i] == subject) {
					workBuffer[prj++] = handVals[i];
				}
			}

			if (prj < minRun) {
				continue;
			}

			numberOfCards += scoreSequence(workBuffer, prj, handVals, group, trial1, baseLength, bigLen, p);

		} while (++subject <= topGroup);

		// cards outside valid groups
		for (byte i = 0; i < 11; i++) {

			if (handVals[i] <= -1) {
				handGroups[i] = 0;
				continue;
			}
			bigLen = CardDeck.countCard(handGroups[i], handGroups, 11);
			if (handGroups[i] == 0) {
				bigLen = 0;
			}

			int bigScore = CardDeck.rankOf(handVals[i]) + 1;
			if (bigScore > 10) {
				bigScore = 10;
			}

			// ungrouped card that could still combine
			if (handGroups[i] == 0) {

				int funnels = countMatches(handVals[i], handVals, handGroups, adjGap, 0);

				if (funnels > 0) {
					numberOfCards += funnels * baseLength[8] / 10;
				}
			}

			// penalty for loose cards
			if (handGroups[i] == 0 || bigLen < 3) {

				if (bigLen > 1) {
					bigScore--;
				}

				numberOfCards -= bigScore * baseLength[4] + baseLength[3];
			}

			if (bigLen < 3) {
				looseTotal += bigScore;
			}
		}

		// few loose points left
		if (looseTotal <= 10) {
			numberOfCards += baseLength[9];
		}

		return numberOfCards;
	}

	// random search for a better grouping
	final void improveMelds(byte[] handVals, byte[] handClasses, short[] baseLength, int minRun, int adjGap, int var,
			CafeCardsPlayer p) {

		byte myRank = 1;
		int myScore = 0;
		byte aggression = 0;

		if (minRun < 2) {
			minRun = 2;
		}

		// number of attempts
		int complexity = var * 20 / 10;

		if (handVals[10] == -1) {
			complexity -= complexity >> 2;
		}

		if (complexity < 8) {
			complexity = 8;
		}

		if (temp2 == null) {
			trial2 = new byte[11];
			trial1 = new byte[11];

			temp1 = new byte[11];
			temp2 = new byte[11];
		}

		// copy working arrays
		for (byte i = 0; i < 11; i++) {

			trial2[i] = handClasses[i];
			trial1[i] = handVals[i];

			if (trial2[i] > aggression) {
				aggression = trial2[i];
			}
		}

		// no groups yet
		if (aggression == 0) {
			enumerateMelds(trial2, trial1, minRun, adjGap);
		}

		sortHand(trial1, trial2, true, false);

		while (complexity > 0) {

			boolean keep = false;

			aggression = 0;
			int pfind = 0;

			for (int i = 0; i < 11; i++) {
				temp1[i] = trial1[i];
				temp2[i] = trial2[i];

				if (temp2[i] > aggression) {
					aggression = temp2[i];
				}
			}

			int steps = nextRandom(((minRun - 1) * 11 >> 1) + (var >> 2));

			if (steps == 0) {
				steps = 1;
			}
			if (steps > 7) {
				steps = 7 + (steps - 7 >> 2);
			}

			// first pass evaluates the start grouping
			if (myRank != 0) {
				steps = 0;
			}

			for (int i = nextRandom(11); steps-- > 0; i += 1 + nextRandom(9)) {

				while (i >= 11) {
					i -= 11;
				}

				if (temp1[i] == -1) {
					continue;
				}

				// grouped cards are moved only sometimes
				if (temp2[i] != 0 && nextRandom(100) >= baseLength[13]) {
					continue;
				}

				int myPos = -1;
				int myType = -1;

				// same rank partner
				myPos = findSameRankIndex(temp1[i], temp1, -1);
				if (myPos > -1) {

					if (temp2[i] == temp2[myPos] && temp2[myPos] > 0) {
						myPos = -1;
					}
				}

				// run partner
				if (myPos < 0 || nextRandom(100) < baseLength[6]) {
					myType = findNearbyIndex(temp1[i], temp1, adjGap, -1);
					if (myType > -1) {

						if (temp2[i] == temp2[myType] && temp2[myType] > 0) {
							myType = -1;
						}
					}

					if (myType >= 0) {
						myPos = -1;
					}
				}

				if (myPos >= 0) {
					if (temp2[myPos] == 0) {

						// new group
						aggression++;
						temp2[myPos] = aggression;
						temp2[i] = aggression;

						if (minRun > 2) {

							if (nextRandom(100) < baseLength[14]) {

								// add further cards of the same rank
								for (byte i2 = 0; i2 < 11; i2++) {

									if (temp2[i2] != 0 && CardDeck.countCard(temp2[i2], temp2, 11) != 1) {
										continue;
									}

									int match = findSameRankIndex(temp1[i2], temp1, -1);

									if (match < 0) {
										continue;
									}
									if (temp2[match] != aggression) {
										continue;
									}

									temp2[i2] = aggression;
									keep = true;
									steps--;
								}
							}

						} else {
							keep = true;
						}

					} else if (CardDeck.countCard(temp2[myPos], temp2, 11) == 1
							|| isRankSet(temp2[myPos], temp1, temp2)) {
						temp2[i] = temp2[myPos];
						keep = true;
					}
				} else if (myType >= 0) {
					if (temp2[myType] == 0) {

						// new group
						aggression++;
						temp2[myType] = aggression;
						temp2[i] = aggression;

						if (minRun > 2) {

							if (nextRandom(100) < baseLength[14]) {

								// add further cards of the run
								for (byte i2 = 0; i2 < 11; i2++) {

									if (temp2[i2] != 0 && CardDeck.countCard(temp2[i2], temp2, 11) != 1) {
										continue;
									}

									int match = findNearbyIndex(temp1[i2], temp1, adjGap, -1);

									if (match < 0) {
										continue;
									}
									if (temp2[match] != aggression) {
										continue;
									}

									temp2[i2] = aggression;
									keep = true;
									steps--;
								}
							}

						} else {
							keep = true;
						}

					} else if (CardDeck.countCard(temp2[myType], temp2, 11) == 1
							|| isSuitRun(temp2[myType], temp1, temp2)) {
						temp2[i] = temp2[myType];
						keep = true;
					}
				}
			}

			if (keep || myRank != 0) {

				// remove groups that are too small
				for (byte i = 0; i < 11; i++) {
					if (temp2[i] > 0 && CardDeck.countCard(temp2[i], temp2, 11) < minRun) {

						aggression = temp2[i];
						for (byte i2 = i; i2 < 11; i2++) {
							if (temp2[i2] == aggression) {
								temp2[i2] = 0;
							}
						}
					}
				}

				sortHand(temp1, temp2, true, false);

				pfind = evaluateHand(temp1, temp2, handVals, handClasses, baseLength, minRun, adjGap, false, p);

				sortHand(temp1, temp2, true, false);

				// keep the better grouping
				if (myRank != 0 || pfind > myScore) {

					myScore = pfind;

					for (byte i = 0; i < 11; i++) {
						trial2[i] = temp2[i];
						trial1[i] = temp1[i];
					}
				}
			}

			complexity--;
			myRank = 0;
		}

		// merge groups of the same kind that belong together
		int val = 0;

		for (byte i = 0; i < 11 - 1; i++) {
			if (trial2[i] <= 0) {
				continue;
			}

			int myLen = countRunLength(trial2[i], trial2, trial1, 2, 0);
			byte test = trial2[i];
			byte other = -1;
			if (myLen != 0) {
				for (val = i + 1; val < 11; val++) {
					if (trial2[val] <= 0) {
						continue;
					}
					if (trial2[val] == test) {
						continue;
					}
					if (myLen != countRunLength(trial2[val], trial2, trial1, 2, 0)) {
						continue;
					}

					int match;
					if (myLen == 1) {
						match = findSameRankIndex(trial1[i], trial1, -1);
					} else {
						match = findNearbyIndex(trial1[i], trial1, adjGap, -1);
					}

					if (match < 0) {
						continue;
					}
					if (trial2[match] != trial2[val]) {
						continue;
					}
					if (trial2[match] <= 0) {
						continue;
					}

					other = trial2[match];
					break;
				}
			}

			if (other > 0) {
				for (val = 0; val < 11; val++) {
					if (trial2[val] != test) {
						continue;
					}
					trial2[val] = other;
				}
			}
		}

		sortHand(trial1, trial2, true, true);

		// write back
		for (byte i = 0; i < 11; i++) {

			handClasses[i] = trial2[i];
			handVals[i] = trial1[i];
		}

		return;
	}

	// deterministic grouping: choose between rank sets and suit runs
	final void buildMelds(byte[] hand, byte[] group, short[] baseLength, int minRun, int adjGap, CafeCardsPlayer p) {

		if (temp3 == null) {
			temp3 = new byte[11];
		}

		byte subject = 1;

		for (byte i = 0; i < 11; i++) {
			this.hand[i] = hand[i];
			temp3[i] = 0;
		}

		sortByRank(this.hand, 11, false);

		int i = 0;
		while (i < 11) {

			if (this.hand[i] == -1 || temp3[i] != 0) {
				i++;
				continue;
			}

			byte bonus1 = rankOf(this.hand[i]);

			// bigLen: cards of this rank, prj: longest run
			int bigLen = 0;
			int prj = 0;
			int optimal = 0;
			byte search = 0;

			for (int mapping = i; mapping < 11 && CardDeck.rankOf(this.hand[mapping]) == bonus1; mapping++) {

				if (temp3[mapping] == 0) {
					bigLen++;

					// temporary mark
					temp3[mapping] = (byte) (99 - search);
				}

				// collect the run starting at this card
				byte optimum = suitOf(this.hand[mapping]);
				int limit = 1;
				byte conf = bonus1;
				for (int i3 = mapping + 1; i3 < 11; i3++) {

					byte neighbor = rankOf(this.hand[i3]);
					byte group3 = suitOf(this.hand[i3]);

					if (group3 != optimum || temp3[i3] != 0) {
						continue;
					}

					if (neighbor > conf + adjGap + limit) {
						continue;
					}

					limit++;
					temp3[i3] = (byte) (99 - search);
				}

				if (limit > prj) {
					prj = limit;
					optimal = 99 - search;
				}
				search++;
			}

			// equal length: compare both variants
			if (bigLen == prj && bigLen >= minRun) {

				int situ = scoreCardGroup((byte) optimal, temp3, this.hand, group, hand, baseLength, 2, p);

				for (int i2 = i; i2 < i + bigLen; i2++) {

					this.group[i2] = temp3[i2];
					temp3[i2] = 90;
				}

				int situ2 = scoreCardGroup((byte) 90, temp3, this.hand, group, hand, baseLength, 1, p);

				for (int i2 = i; i2 < i + bigLen; i2++) {
					temp3[i2] = this.group[i2];
				}

				if (situ > situ2) {
					bigLen = 0;
				} else {
					prj = 0;
				}
			}

			if (bigLen > prj && bigLen >= minRun) {
				// rank set
				for (int i2 = i; i2 < i + bigLen; i2++) {
					temp3[i2] = subject;
				}
				subject++;
				i += bigLen;

			} else if (prj >= minRun) {

				// suit run
				for (int i2 = i; i2 < 11; i2++) {
					if (temp3[i2] == optimal) {
						temp3[i2] = subject;
					}
				}
				subject++;

			} else {
				i++;
			}

			// clear temporary marks
			for (int i2 = 0; i2 < 11; i2++) {
				if (temp3[i2] > 90) {
					temp3[i2] = 0;
				}
			}
		}

		// list hand in group order
		for (int i3 = 0; i3 < 11; i3++) {
			hand[i3] = -1;
		}

		int i2 = 0;

		for (int i3 = 1; i3 < subject; i3++) {

			for (int i4 = 0; i4 < 11; i4++) {

				if (temp3[i4] != i3) {
					continue;
				}

				hand[i2] = this.hand[i4];
				group[i2] = (byte) i3;

				i2++;
			}
		}

		// ungrouped rest
		for (int i3 = 0; i3 < 11; i3++) {

			if (temp3[i3] != 0) {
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

		for (int p = 0; p < servAi.playerCount; p++) {
			cntCardsPlayed[p] = 0;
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

		for (int i = 0; i < deckSize; i++) {
			cardUnlocked[i] = false;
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

		switch (servAi.getGameType()) {
			case 0:
				return;
			case 1:
			case 2:
				cardsPlayed = new byte[4][13];
				cntCardsPlayed = new int[13];
				break;
			case 3:
				cardsPlayed = new byte[2][30];
				cntCardsPlayed = new int[11];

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
		cardUnlocked = new boolean[deckSize];
		stuff = new int[10];
		playerRankCounters = new int[servAi.playerCount][14];
		playerSuitCounters = new int[servAi.playerCount][4];
	}

	protected final void recordPlayed(int who, byte card) {

		cardsPlayed[who][cntCardsPlayed[who]++] = card;
		if (cntCardsPlayed[who] >= cardsPlayed[who].length) {

			cntCardsPlayed[who] = 0;

		}

		// count each card only once
		if (cardUnlocked[card] == false) {

			cardUnlocked[card] = true;
			byte num = rankOf(card);
			byte rank = suitOf(card);

			rankCounters[num]++;
			suitCounters[rank]++;

			playerRankCounters[who][num]++;
			playerSuitCounters[who][rank]++;

			// rank 0 is also counted in slot 13
			if (num == 0) {
				rankCounters[13]++;
				playerRankCounters[who][13]++;
			}
		}
	}

	protected final void recordPassed(int number, byte card) {
		if (cntExchanged[number] >= 30) {
			return;
		}

		exchanged[number][cntExchanged[number]] = card;
		cntExchanged[number]++;
	}

	// tracker queries; a non-null player adds noise

	public final boolean isCardPlayed(byte card, CafeCardsPlayer p) {

		if (servAi.getGameType() == 1 && card == CardConstants.SPECIAL_CARD) {
			return cardUnlocked[card];
		}

		// noise condition
		if (p != null) {
			if (p.applyNoise(5, 0, 10) != 5) {
				if (nextRandom(10) < 5) {
					return true;
				}
				return false;
			}
		}

		return cardUnlocked[card];
	}

	public final int rankAvailability(byte num, CafeCardsPlayer p) {

		// base truth
		if (p == null) {
			return rankCounters[num];
		}

		return p.applyNoise(rankCounters[num], 0, 4);
	}

	public final int remainingInSuit(byte rank, CafeCardsPlayer p) {

		// base truth
		if (p == null) {
			return suitCounters[rank];
		}

		return p.applyNoise(suitCounters[rank], 0, 13);
	}

	public final int suitPlayCount(int player, byte rank, CafeCardsPlayer p) {

		return p == null ? playerSuitCounters[player][rank] : p.applyNoise(playerSuitCounters[player][rank], 0, 13);
	}

	public final byte highestUnplayed(byte suit, CafeCardsPlayer p) {

		byte low = -1;

		for (byte i = 1; i <= 13; i++) {
			if (cardUnlocked[makeCard(suit, i)] != false) {
				continue;
			}

			low = i;
		}

		// base truth
		if (p == null) {
			return low;
		}

		return (byte) p.applyNoise(low, 0, 13);
	}

	public final byte lowestUnplayed(byte rank, CafeCardsPlayer p) {

		byte high = -1;

		for (byte i = 13; i >= 1; i--) {
			if (cardUnlocked[makeCard(rank, i)] != false) {
				continue;
			}

			high = i;
		}

		// base truth
		if (p == null) {
			return high;
		}

		return (byte) p.applyNoise(high, 0, 13);
	}

	public final int playedAbove(byte group, byte rank, CafeCardsPlayer p) {

		int sum = 0;

		byte start = (byte) (rank + 1);
		for (byte i = start; i <= 13; i++) {
			if (cardUnlocked[makeCard(group, i)] == false) {
				continue;
			}

			sum++;
		}

		// base truth
		if (p == null) {
			return sum;
		}

		return (byte) p.applyNoise(sum, 0, 13 - start + 1);
	}

	public final int countPlayedBelow(byte rank, byte group, CafeCardsPlayer p) {

		int sum = 0;

		for (byte i = 0; i < group; i++) {
			if (cardUnlocked[makeCard(rank, i)] == false) {
				continue;
			}

			sum++;
		}

		// base truth
		if (p == null) {
			return sum;
		}

		return (byte) p.applyNoise(sum, 0, group);
	}

	// count of played cards higher than given
	public final int countPlayerCards(int player, byte group, byte rank, CafeCardsPlayer p) {

		int sum = 0;

		for (byte i = 0; i < cardsPlayed[player].length; i++) {
			byte test;

			if ((test = cardsPlayed[player][i]) <= -1) {
				continue;
			}
			if (CardDeck.suitOf(test) != group) {
				continue;
			}

			if (displayRank(test) <= rank) {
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

	public final int countPlayerSignals(int player, byte group, byte rank, CafeCardsPlayer p) {

		int sum = 0;

		for (byte i = 0; i < cardsPlayed[player].length; i++) {

			byte test;

			if ((test = cardsPlayed[player][i]) <= -1) {
				continue;
			}
			if (CardDeck.suitOf(test) != group) {
				continue;
			}

			if (CardDeck.displayRank(test) < 7) {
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

		return nextRandom(100) < 50 ? false : true;
	}

	public final boolean opponentPickedUp(int player, byte card, CafeCardsPlayer p) {

		boolean yes = CardDeck.indexOfCard(card, exchanged[player], exchanged[player].length) >= 0;

		if (p == null || p.applyNoise(5, 0, 10) == 5) {
			return yes;
		}

		return nextRandom(100) < 50 ? false : true;
	}

	public final byte getWinningSuit(byte card) {

		int idx = servAi.findTrickWinner(card);
		if (idx < 0) {
			return -1;
		}

		return CardDeck.suitOf(servAi.trickCards[idx]);
	}

	public final byte getWinningRank(byte card) {

		int idx = servAi.findTrickWinner(card);
		if (idx < 0) {
			return -1;
		}

		return CardDeck.displayRank(servAi.trickCards[idx]);
	}

	public final int countSuitInTrick(byte suit) {

		int n = 0;

		for (int i = 0; i < servAi.playerCount; i++) {
			if (CardDeck.suitOf(servAi.trickCards[i]) != suit) {
				continue;
			}
			n++;
		}

		return n;
	}

	public final boolean isInTrick(byte card) {

		for (int i = 0; i < servAi.playerCount; i++) {
			if (servAi.trickCards[i] == card) {
				return true;
			}
		}

		return false;
	}

	public final boolean cardPossibleFor(byte card, int bit, CafeCardsPlayer p) {

		int idx;

		// noise limit
		if (p != null && p.applyNoise(5, 0, 10) != 5) {
			return false;
		}

		idx = stuff[bit + 4];
		if (idx < 0 || servAi.trickCards[idx] == -1) {
			return false;
		}

		if (CardDeck.indexOfCard(card, servAi.passedCards2[bit], 3) < 0) {
			return false;
		}

		return true;
	}

	public final boolean cardKnownFor(byte card, int bit, CafeCardsPlayer p) {

		if (p != null && p.applyNoise(5, 0, 10) != 5) {
			return nextRandom(100) < 50 ? false : true;
		}

		if (CardDeck.indexOfCard(card, servAi.passedCards2[bit], 3) >= 0) {
			return true;
		}

		return false;
	}

	protected final void setHints(int[] array) {
		for (int i = 0; i < array.length; i++) {
			stuff[i] = array[i];
		}
	}

	protected final void setHint(int index, int value) {
		stuff[index] = value;
	}

	protected final int getHint(int index) {
		return stuff[index];
	}

	public final boolean isPlayerVoid(byte player, int mask, CafeCardsPlayer p) {

		if (p != null && p.applyNoise(5, 0, 10) != 5) {
			return nextRandom(100) < 70 ? false : true;
		}

		if ((stuff[mask] & (1 << player)) != 0) {
			return true;
		}

		return false;
	}
}
