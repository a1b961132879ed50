/*
 * Runs Hearts, Spades and Gin Rummy for a four-seat table, where seat 0 is the human and seats
 * holding a CafeCardsPlayer move by themselves. Callers construct it, seat players with
 * setCharacter, call resetRound once per match and startRound once per hand. After that the view
 * calls submitMove for the human and step repeatedly, and drains the results through pollEvent as
 * three-int records. The phase field picks which branch of step runs. hands, trickCards (which
 * also holds the top of the Gin discard pile) and groups are shared by the play, scoring and
 * meld-search code. Each hand ends with phase 6 and event 3, or event 4 when the match is over.
 */
import java.util.Vector;

// the card table of Hearts (1), Spades (2) and Gin Rummy (3); type 0 is no game
public class CardGameEngine extends CafeCardsAiUtils {

	/**
	 * In Hearts, whoever holds this card leads the first trick, and must lead it (see startPlay
	 * and isLegalPlay).
	 */
	private static final byte TWO_OF_CLUBS = 27;

	// tips (event 6) for the human about to move, by game and situation; the view shows the first one not yet seen
	private static final byte[][][] TIPS = {
		{{5, 6, 8, 9}, {10, 1, 7, 4}, {2, 3, 4}, {11, 6}},
		{{5, 11, 10, 12, 8, 13, 9}, {1, 7, 4}, {14, 2, 3, 4}, {6, 11}},
		{{1}, {2}, {3, 4, 5, 11, 12, 13}, {8}, {9, 10}}
	};

	int gameKind;
	int playerCount;
	// 1 dealing, 2 pass / bid / up-card offer, 3 gin draw, 4 play / gin discard, 5 gin showdown, 6 hand over
	int phase;
	/**
	 * The seat whose move step handles next; step reads it before every move.
	 */
	int currentPlayer;
	/**
	 * The seat that led the current trick; getLeadSuit and findTrickWinner start from its card.
	 */
	int leader;
	/**
	 * The winner of the last finished trick; it stays -1 until the first trick ends.
	 */
	int trickWinner = -1;
	/**
	 * Set from handCount % 4: 0 passes to seat p+1, 1 to p+3, 2 to p+2, and 3 skips passing and
	 * starts play at once.
	 */
	int passDirection;
	/**
	 * Cards on the table in the current trick; playCard resets it to 0 after the fourth card.
	 */
	int cardsInTrick;
	/**
	 * In Hearts and Spades this counts finished tricks, and the 13th ends the hand; in Gin
	 * takeCard counts each card taken.
	 */
	int cardsPlayed;
	/**
	 * Hearts penalty points not yet taken; it starts at 13 + queenPoints, which is 26.
	 */
	int pointsRemaining;
	/**
	 * Points for the queen of spades; the moon check in scoreHearts also uses 13 + this value.
	 */
	int queenPoints = 13;
	/**
	 * A match ends once a total reaches this value: 500 in Spades, 100 otherwise.
	 */
	int gameLimit;
	/**
	 * Set by the first card of suit 3 in Hearts or suit 0 in Spades; until then noLeadSuit keeps
	 * that suit from being led while the leader holds others.
	 */
	boolean trumpBroken;

	/**
	 * A value above 0 seats a computer player; -1 or 0 leaves the seat waiting for submitted
	 * moves.
	 */
	int[] characterIds = {-1, -1, -1, -1};
	/**
	 * -999 marks a seat that has not bid yet.
	 */
	int[] bids = new int[4];
	/**
	 * Penalty points taken this hand in Hearts, tricks taken in Spades.
	 */
	int[] handScores = new int[4];
	/**
	 * This is the same array as handScores, so nextDeclarer's Gin result is written into
	 * handScores too.
	 */
	int[] roundScores = handScores;
	/**
	 * The per-seat score change from the last Spades hand; both partners get the team value.
	 */
	int[] roundDeltas = new int[4];
	int[] totalScores = new int[4];

	// Hearts/Spades: card played by each player in this trick; Gin: [0] top of the discard pile, [1] the card under it
	byte[] trickCards = {-1, -1, -1, -1};
	/**
	 * This and discardPile are the same array as trickCards, only under other names.
	 */
	byte[] roundCards = trickCards;
	byte[] discardPile = trickCards;

	// the three cards passed by each player
	byte[][] passedCards = new byte[4][3];

	/**
	 * Passed to every computer player in setCharacter.
	 */
	private int strength;
	/**
	 * startRound advances it before dealing. resetRound sets it to playerCount - 1, so the first
	 * hand is dealt by seat 0: (3 + 1) % 4 = 0.
	 */
	private int dealer;
	/**
	 * Hands dealt so far in this match; it picks the Hearts pass direction.
	 */
	private int handCount;
	/**
	 * Set during scoring; for Spades it is a team index, 0 or 1.
	 */
	private int winner = -1;
	private boolean finished;
	/**
	 * Card codes per slot, with -1 for an empty slot; played cards are shifted out so filled slots
	 * come first.
	 */
	private byte[][] hands;
	/**
	 * Gin meld group of each slot of hands; it is kept parallel to hands when discard shifts
	 * slots.
	 */
	private byte[][] groups = new byte[4][11];
	/**
	 * A null entry means step waits for a move from submitMove.
	 */
	private CafeCardsPlayer[] players = new CafeCardsPlayer[4];
	/**
	 * FIFO of int[3] records {type, a, b}, added by queue and removed by pollEvent.
	 */
	private Vector events = new Vector();
	/**
	 * 0 means no move. 1 passes, bids or chooses a draw through moveArg, 2 plays a slot (Gin:
	 * discards a card code), and 4 knocks in Gin.
	 */
	private int moveType;
	private int moveArg;

	// gin
	private byte[] pile = new byte[52];
	/**
	 * Cards on the Gin discard pile; the top card is pile[pileCount - 1].
	 */
	private int pileCount;
	/**
	 * How many times the up card was declined; a second decline ends the offer phase.
	 */
	private int offers;
	/**
	 * The seat that knocked this hand, or -1.
	 */
	private int knocker;
	/**
	 * Set by setPlayerData with kind 262144; in phase 5, step only scores after this has been set.
	 */
	private boolean declared;

	// meld search
	private int[] melds = new int[256];
	private int[] meldValues = new int[256];
	private int meldCount;
	/**
	 * pick is the depth-first stack of meld indexes used by searchMelds; bestPick keeps the best
	 * combination found so far.
	 */
	private int[] pick = new int[4];
	private int[] bestPick = new int[4];
	private int bestDepth;
	private int bestValue;

	/**
	 * A Gin hand has 11 slots, so the card taken on a turn has room before the discard. Every
	 * seat's bid and hand slots start empty.
	 */
	CardGameEngine(int gameType, int strength) {
		gameKind = gameType;
		this.strength = strength;
		playerCount = gameType == 3 ? 2 : 4;
		gameLimit = gameType == 2 ? 500 : 100;
		hands = new byte[4][gameType == 3 ? 11 : 13];
		setGame(this);
		initDeck();
		// All four seats are cleared, even in Gin, where only two play.
		for (int p = 0; p < 4; p++) {
			bids[p] = -999;
			for (int i = 0; i < hands[p].length; i++) {
				hands[p][i] = -1;
			}
		}
	}

	final int getGameType() {
		return gameKind;
	}

	/**
	 * Call this before startRound so the new computer player receives its hand through setHand.
	 */
	final void setCharacter(int player, int characterId) {
		characterIds[player] = characterId;
		players[player] = null;
		if (characterId > 0) {
			players[player] = new CafeCardsPlayer(this, gameKind, player);
			players[player].setLevelAndStrength(characterId, strength);
		}
	}

	// a character id 1..12 not yet seated
	final int pickUnusedCharacter() {
		// At most four seats hold an id, so at least eight of the twelve stay free and the loop
		// ends.
		int id;
		boolean used;
		do {
			id = nextRandom(12) + 1;
			used = false;
			for (int p = 0; p < 4; p++) {
				used |= characterIds[p] == id;
			}
		} while (used);
		return id;
	}

	// new match
	final void resetRound() {
		for (int p = 0; p < 4; p++) {
			totalScores[p] = 0;
			handScores[p] = 0;
			roundDeltas[p] = 0;
		}
		handCount = 0;
		dealer = playerCount - 1;
		finished = false;
		winner = -1;
	}

	// shuffle and deal the next hand
	final void startRound() {
		// The deck is refilled and mixed twelve times before any card is drawn.
		allocateTables();
		resetState();
		setHints(DEFAULT_INTS);
		fillDeck();
		for (int i = 0; i < 12; i++) {
			reverseHalves(52);
			shuffleSegment(12, 12, 52);
		}
		phase = 1;
		dealer = (dealer + 1) % playerCount;
		// Gin deals 10 cards and keeps slot 10 empty for the card taken each turn.
		int count = gameKind == 3 ? 10 : 13;
		for (int p = 0; p < 4; p++) {
			bids[p] = -999;
			handScores[p] = 0;
			roundDeltas[p] = 0;
			trickCards[p] = -1;
			for (int i = 0; i < 3; i++) {
				passedCards[p][i] = -1;
			}
			for (int i = 0; i < 11; i++) {
				groups[p][i] = 0;
			}
			for (int i = 0; i < hands[p].length; i++) {
				// Seats at or beyond playerCount get only empty slots.
				hands[p][i] = p < playerCount && i < count ? drawCard() : -1;
			}
			CardDeck.sortBySuit(hands[p], count, gameKind == 3);
			if (players[p] != null) {
				players[p].clearHand();
				players[p].setHand(hands[p], count);
			}
		}
		cardsInTrick = 0;
		cardsPlayed = 0;
		trumpBroken = false;
		pointsRemaining = 13 + queenPoints;
		moveType = 0;
		if (gameKind == 1) {
			// handCount is raised only after this line, so the first hand passes with direction 0
			// and every fourth hand has no pass.
			passDirection = handCount % 4;
			phase = 2;
			currentPlayer = 0;
			if (passDirection == 3) {
				startPlay();
			}
		} else if (gameKind == 2) {
			phase = 2;
			// Spades bidding starts with the seat after the dealer.
			currentPlayer = (dealer + 1) % 4;
		} else {
			pileCount = 0;
			// One card opens the discard pile; it is recorded as played by the dealer, and
			// updatePile mirrors it into trickCards.
			pile[pileCount++] = drawCard();
			recordPlayed(dealer, pile[0]);
			updatePile();
			offers = 0;
			knocker = -1;
			phase = 2;
			// The seat that did not deal is offered the up card first.
			currentPlayer = 1 - dealer;
		}
		handCount++;
		// The deal event is queued before the tips, so the view sees the deal first.
		queue(1, 0, 0);
		turnTip();
	}

	/**
	 * The move is kept only until the next step, which reads and clears it; a later call replaces
	 * an earlier one.
	 */
	final void submitMove(int type, int arg) {
		moveType = type;
		moveArg = arg;
	}

	// one move: the waiting human's submitted move, or one computer move
	final void step() {
		if (finished || phase < 2 || phase > 5) {
			return;
		}
		int p = currentPlayer;
		int type = moveType;
		// Cleared at once, so a rejected move has to be submitted again.
		moveType = 0;
		// A seat without a player and without a move waits here, except in phase 5, where a
		// human's declaration arrives through setPlayerData instead.
		if (players[p] == null && type == 0 && phase != 5) {
			return;
		}
		// Tips are queued again only if this step added events; a rejected move leaves the queue
		// as it was.
		int queued = events.size();
		if (gameKind == 3) {
			stepGin(p, type);
		} else if (phase == 2 && gameKind == 1) {
			// The mask must select exactly three filled slots: 0b111 selects slots 0 to 2 and
			// gives 3, while a bit on an empty slot gives -1. passCards collects the computer
			// seats' choices in the same step.
			if (type == 1 && countBits(moveArg, hands[0]) == 3) {
				passCards(moveArg);
			}
		} else if (phase == 2) {
			if (players[p] == null && type != 1) {
				return;
			}
			int bid = players[p] == null ? moveArg : players[p].chooseBid();
			// A bid is kept within 0 to 13: -2 becomes 0 and 15 becomes 13.
			bids[p] = bid < 0 ? 0 : bid > 13 ? 13 : bid;
			queue(300, p, bids[p]);
			currentPlayer = (p + 1) % 4;
			// Bidding ends when the turn comes back to the first bidder, after four bids.
			if (currentPlayer == (dealer + 1) % 4) {
				startPlay();
			}
		} else {
			int idx;
			if (players[p] == null) {
				idx = type == 2 ? moveArg : -1;
			} else {
				idx = gameKind == 1 ? players[p].choosePlayCard() : players[p].chooseSpadesCard();
			}
			// The human's slot and the computer's choice pass the same legality check; a card that
			// fails it is not played.
			if (isLegalPlay(idx, hands[p], 13, noLeadSuit())) {
				playCard(p, idx);
			}
		}
		if (events.size() > queued) {
			turnTip();
		}
	}

	/**
	 * out must hold at least three ints; events come out in the order they were queued.
	 */
	final boolean pollEvent(int[] out) {
		if (events.size() == 0) {
			return false;
		}
		int[] e = (int[]) events.elementAt(0);
		events.removeElementAt(0);
		out[0] = e[0];
		out[1] = e[1];
		out[2] = e[2];
		return true;
	}

	final boolean hasQueuedEvent(int type) {
		for (int i = 0; i < events.size(); i++) {
			if (((int[]) events.elementAt(i))[0] == type) {
				return true;
			}
		}
		return false;
	}

	final int getQueueSize() {
		return events.size();
	}

	/**
	 * This is the live array, not a copy, so later moves change what the caller holds.
	 */
	final byte[] getHand(int player) {
		return hands[player];
	}

	// gin meld groups parallel to getHand: 0 deadwood, g > 0 meld g, -g laid off on the other player's meld g
	final byte[] getMeldGroups(int player) {
		return groups[player];
	}

	// the engine waits for a human and the view has seen every event
	final boolean isPlayerTurn() {
		return events.size() == 0 && !finished && phase >= 2 && phase <= 5 && players[currentPlayer] == null;
	}

	// may slot idx of the human's hand be played (any card while passing or bidding)
	final boolean isValidPlay(int idx) {
		if (idx < 0 || idx >= hands[0].length || hands[0][idx] == -1) {
			return false;
		}
		// Outside phase 4, any filled slot counts as valid.
		return phase != 4 || isLegalPlay(idx, hands[0], 13, noLeadSuit());
	}

	// follow suit; noLeadSuit may not be led while other suits are held; the two of clubs opens Hearts
	final boolean isLegalPlay(int idx, byte[] hand, int count, int noLeadSuit) {
		// Walks the rules in order: the first lead of a Hearts hand must be the two of clubs if
		// the hand holds it; a lead of noLeadSuit is allowed only when every other filled slot
		// also holds that suit; a follower must play the lead suit if the hand has any.
		if (idx < 0 || idx >= count || hand[idx] == -1) {
			return false;
		}
		byte suit = CardDeck.suitOf(hand[idx]);
		if (cardsInTrick == 0) {
			// cardsPlayed is 0 only until the first trick is finished.
			if (gameKind == 1 && cardsPlayed == 0 && CardDeck.indexOfCard(TWO_OF_CLUBS, hand, count) >= 0) {
				return hand[idx] == TWO_OF_CLUBS;
			}
			if (suit != noLeadSuit) {
				return true;
			}
			for (int i = 0; i < count; i++) {
				if (hand[i] != -1 && CardDeck.suitOf(hand[i]) != noLeadSuit) {
					return false;
				}
			}
			return true;
		}
		return suit == getLeadSuit() || !holdsSuit(hand, count, getLeadSuit());
	}

	private static boolean holdsSuit(byte[] hand, int count, int suit) {
		for (int i = 0; i < count; i++) {
			if (hand[i] != -1 && CardDeck.suitOf(hand[i]) == suit) {
				return true;
			}
		}
		return false;
	}

	final byte getLeadSuit() {
		if (cardsInTrick == 0) {
			return -1;
		}
		// Only valid while a trick is open, because it reads the leader's card.
		return CardDeck.suitOf(trickCards[leader]);
	}

	// player whose card wins the trick so far (trump -1 = none), -1 if the trick is empty
	final int findTrickWinner(int trump) {
		// Going round from the leader, a card takes over if it has the best card's suit and a
		// higher displayRank, or if it is a trump and the best card is not. In Spades (trump 0) a
		// low card of suit 0 beats a high card of the lead suit, and after that only higher cards
		// of suit 0 beat it.
		if (cardsInTrick == 0) {
			return -1;
		}
		int best = leader;
		for (int i = 1; i < playerCount; i++) {
			int p = (leader + i) % playerCount;
			byte c = trickCards[p];
			byte b = trickCards[best];
			if (c != -1 && (CardDeck.suitOf(c) == CardDeck.suitOf(b) && CardDeck.displayRank(c) > CardDeck.displayRank(b)
					|| CardDeck.suitOf(c) == trump && CardDeck.suitOf(b) != trump)) {
				best = p;
			}
		}
		return best;
	}

	// the player is the last to play to this trick
	final boolean isLastToPlay(int player) {
		// True only for the seat that will add the fourth card (or second card in a two-seat
		// game).
		return currentPlayer == player && cardsInTrick == playerCount - 1;
	}

	/**
	 * Integer division: totals of 10, 20, 25 and 0 average to 13.
	 */
	final int averageScore() {
		int sum = 0;
		for (int p = 0; p < playerCount; p++) {
			sum += totalScores[p];
		}
		return sum / playerCount;
	}

	final boolean isFinished() {
		return finished;
	}

	// the human won the match (Gin: also the hand)
	final boolean isHumanWinner() {
		return winner == 0;
	}

	// gin: 131072 hand order, 262144 declared melds, 524288 working groups
	final void setPlayerData(int kind, int player, byte[] data) {
		// Copies exactly 11 bytes. Kind 131072 writes the hand, any other kind writes the groups,
		// and only 262144 also marks the declaration done.
		byte[] to = kind == 131072 ? hands[player] : groups[player];
		for (int i = 0; i < 11; i++) {
			to[i] = data[i];
		}
		if (kind == 262144) {
			declared = true;
		}
	}

	// gin deadwood; with check, cards of a group that is no valid meld count too
	final int countDeadwood(byte[] cards, byte[] cardGroups, boolean check) {
		// Empty slots and cards laid off (negative group) are skipped. With check set, each
		// grouped card collects the cards of its own group and counts as deadwood if they do not
		// form a valid meld.
		int sum = 0;
		byte[] meld = new byte[11];
		for (int i = 0; i < 11; i++) {
			if (cards[i] < 0 || cardGroups[i] < 0) {
				continue;
			}
			boolean dead = cardGroups[i] == 0;
			if (!dead && check) {
				int n = 0;
				for (int j = 0; j < 11; j++) {
					if (cardGroups[j] == cardGroups[i] && cards[j] >= 0) {
						meld[n++] = cards[j];
					}
				}
				dead = !isValidMeld(meld, n);
			}
			if (dead) {
				sum += cardValue(cards[i]);
			}
		}
		return sum;
	}

	// three or four of a rank, or three or more in sequence of one suit (ace low)
	static boolean isValidMeld(byte[] cards, int count) {
		// A set needs every rank equal; a run needs one suit and a span of exactly count - 1, so
		// ranks 3, 4, 5 give 5 - 3 = 2 and pass. A gap, as in 3, 4, 6, fails.
		if (count < 3) {
			return false;
		}
		boolean set = true;
		boolean run = true;
		int low = 13;
		int high = -1;
		for (int i = 0; i < count; i++) {
			if (cards[i] < 0) {
				return false;
			}
			int rank = CardDeck.rankOf(cards[i]);
			set &= rank == CardDeck.rankOf(cards[0]);
			run &= CardDeck.suitOf(cards[i]) == CardDeck.suitOf(cards[0]);
			low = rank < low ? rank : low;
			high = rank > high ? rank : high;
		}
		return set || run && high - low == count - 1;
	}

	private void queue(int type, int a, int b) {
		events.addElement(new int[] {type, a, b});
	}

	// Hearts/Spades: pass or bid, lead, follow, can't follow; Gin: offer, draw, discard, own knock, opponent's knock
	private void turnTip() {
		// Runs only when the seat to move has no computer player. The situation number picks the
		// TIPS row, and each tip number is queued as event 6 with the tip in a.
		if (finished || phase < 2 || phase > 5 || players[currentPlayer] != null) {
			return;
		}
		int situation = phase - 2;
		if (gameKind == 3) {
			// In Gin, phases 2 to 4 map to rows 0 to 2. Phase 5 uses row 3 when seat 0 knocked and
			// row 4 when the other seat knocked.
			situation = phase == 5 && knocker != 0 ? 4 : situation;
		} else if (cardsInTrick > 0) {
			// The follow row is picked by whether seat 0's hand holds the lead suit.
			situation = holdsSuit(hands[0], 13, getLeadSuit()) ? 2 : 3;
		} else {
			situation = phase == 2 ? 0 : 1;
		}
		byte[] tips = TIPS[gameKind - 1][situation];
		for (int i = 0; i < tips.length; i++) {
			queue(6, tips[i], 0);
		}
	}

	private int noLeadSuit() {
		// -1 once the suit has been broken, which lifts the lead restriction; before that, suit 3
		// in Hearts and suit 0 in Spades.
		return trumpBroken ? -1 : gameKind == 1 ? 3 : 0;
	}

	private static int cardValue(byte card) {
		// The rank plus one, capped at 10: rank 0 scores 1 and rank 12 scores 10.
		int value = CardDeck.rankOf(card) + 1;
		return value > 10 ? 10 : value;
	}

	// number of real cards selected by the mask, -1 if it selects an empty slot
	private static int countBits(int mask, byte[] hand) {
		// Only bits 0 to 31 are checked; a set bit at or past the hand's length, or on an empty
		// slot, gives -1.
		int n = 0;
		for (int i = 0; i < 32; i++) {
			if ((mask >> i & 1) != 0) {
				if (i >= hand.length || hand[i] == -1) {
					return -1;
				}
				n++;
			}
		}
		return n;
	}

	private void startPlay() {
		phase = 4;
		// The seat after the dealer leads in Spades; the loop condition limits the two-of-clubs
		// search to Hearts.
		leader = (dealer + 1) % 4;
		for (int p = 0; gameKind == 1 && p < 4; p++) {
			if (CardDeck.indexOfCard(TWO_OF_CLUBS, hands[p], 13) >= 0) {
				leader = p;
			}
		}
		currentPlayer = leader;
	}

	// Hearts: everyone passes three cards left, right or across
	private void passCards(int humanMask) {
		// Seats without a computer player, other than seat 0, keep a mask of 0.
		int[] masks = new int[4];
		masks[0] = humanMask;
		for (int p = 1; p < 4; p++) {
			if (players[p] != null) {
				masks[p] = players[p].choosePassCards();
			}
		}
		// Direction 0 shifts by 1 seat, 1 by 3 and 2 by 2; the receiver of seat p's cards is (p +
		// shift) % 4.
		int shift = passDirection == 0 ? 1 : passDirection == 1 ? 3 : 2;
		for (int p = 0; p < 4; p++) {
			int n = 0;
			for (int i = 0; i < 13; i++) {
				if ((masks[p] >> i & 1) != 0) {
					passedCards[p][n++] = hands[p][i];
					hands[p][i] = -1;
				}
			}
			// Records, for the computer players, which seat received seat p's cards.
			setHint(4 + p, (p + shift) % 4);
		}
		// Every seat has removed its cards before any cards are placed. Each passed card fills the
		// receiver's first empty slot, so a hand that gave three cards gets back three.
		for (int p = 0; p < 4; p++) {
			byte[] to = hands[(p + shift) % 4];
			for (int n = 0, i = 0; n < 3; i++) {
				if (to[i] == -1) {
					to[i] = passedCards[p][n++];
				}
			}
		}
		for (int p = 0; p < 4; p++) {
			CardDeck.sortBySuit(hands[p], 13, false);
			if (players[p] != null) {
				players[p].setHand(hands[p], 13);
			}
		}
		queue(202, 0, 0);
		startPlay();
	}

	private void playCard(int p, int idx) {
		byte[] hand = hands[p];
		byte card = hand[idx];
		if (cardsInTrick > 0 && CardDeck.suitOf(card) != getLeadSuit()) {
			// isLegalPlay lets a seat leave the lead suit only when it holds none of it, so this
			// bit marks the seat as holding none of that suit.
			setHint(p, getHint(p) | 1 << getLeadSuit());
		}
		// Later slots shift left so filled slots stay first, and slot 12 is cleared.
		for (int i = idx; i < 12; i++) {
			hand[i] = hand[i + 1];
		}
		hand[12] = -1;
		if (players[p] != null) {
			players[p].setHand(hand, 13);
		}
		trickCards[p] = card;
		cardsInTrick++;
		recordPlayed(p, card);
		queue(50, card, p);
		if (!trumpBroken && CardDeck.suitOf(card) == (gameKind == 1 ? 3 : 0)) {
			trumpBroken = true;
			queue(52, 0, 0);
		}
		currentPlayer = (p + 1) % 4;
		// A trick is complete at four cards.
		if (cardsInTrick < 4) {
			return;
		}
		// Spades scores suit 0 as trump; Hearts has none.
		int w = findTrickWinner(gameKind == 2 ? 0 : -1);
		if (gameKind == 1) {
			int points = 0;
			for (int i = 0; i < 4; i++) {
				// Each card of suit 3 scores 1 and the queen of spades scores queenPoints: two
				// hearts and the queen give 2 + 13 = 15 to the trick winner.
				if (CardDeck.suitOf(trickCards[i]) == 3) {
					points++;
				} else if (trickCards[i] == QUEEN_OF_SPADES) {
					points += queenPoints;
				}
			}
			handScores[w] += points;
			pointsRemaining -= points;
		} else {
			handScores[w]++;
		}
		for (int i = 0; i < 4; i++) {
			trickCards[i] = -1;
		}
		cardsInTrick = 0;
		cardsPlayed++;
		trickWinner = w;
		leader = w;
		currentPlayer = w;
		queue(51, w, 0);
		// The thirteenth trick ends the hand, and the game's own scoring runs.
		if (cardsPlayed < 13) {
			return;
		}
		if (gameKind == 1) {
			scoreHearts();
		} else {
			scoreSpades();
		}
	}

	// penalty points; taking them all (the moon) gives every other player all of them instead
	private void scoreHearts() {
		// With queenPoints 13, a seat that took all 26 ends with 0 and the other three get 26
		// each; the event names the seat.
		int all = 13 + queenPoints;
		for (int p = 0; p < 4; p++) {
			if (handScores[p] == all) {
				for (int q = 0; q < 4; q++) {
					handScores[q] = q == p ? 0 : all;
				}
				queue(206, p, 0);
				break;
			}
		}
		// The lowest total wins; a tie keeps the earlier seat.
		winner = 0;
		for (int p = 0; p < 4; p++) {
			totalScores[p] += handScores[p];
			finished |= totalScores[p] >= gameLimit;
		}
		for (int p = 1; p < 4; p++) {
			if (totalScores[p] < totalScores[winner]) {
				winner = p;
			}
		}
		endHand();
	}

	// team scores in seats t and t + 2, overtricks (bags) in the units digit
	private void scoreSpades() {
		// Nil bids are scored per seat: +100 with no tricks, -100 otherwise. The team's bid is the
		// sum of both seats' bids.
		for (int t = 0; t < 2; t++) {
			int bid = 0;
			int delta = 0;
			for (int p = t; p < 4; p += 2) {
				if (bids[p] == 0) {
					delta += handScores[p] == 0 ? 100 : -100;
				}
				bid += bids[p];
			}
			// Making the bid scores 10 per bid trick plus one per extra trick: bid 7 with 9 tricks
			// gives 72.
			int tricks = handScores[t] + handScores[t + 2];
			if (tricks >= bid) {
				delta += 10 * bid + tricks - bid;
				// The units digit of the total holds the bags, and the +10 and % 10 keep it in
				// 0..9 for a negative total: -23 gives 7. A units digit of 8 plus 2 new bags
				// reaches 10, which costs 100.
				if ((totalScores[t] % 10 + 10) % 10 + tricks - bid >= 10) {
					delta -= 100;
				}
			} else {
				// A team that misses its bid loses 10 per bid trick.
				delta -= 10 * bid;
			}
			roundDeltas[t] = delta;
			roundDeltas[t + 2] = delta;
			totalScores[t] += delta;
			totalScores[t + 2] = totalScores[t];
			finished |= totalScores[t] >= gameLimit;
		}
		// Team 0 holds seats 0 and 2 and wins ties.
		winner = totalScores[1] > totalScores[0] ? 1 : 0;
		endHand();
	}

	private void endHand() {
		phase = 6;
		// Event 4 ends the match and event 3 ends only the hand.
		queue(finished ? 4 : 3, 0, 0);
	}

	private void stepGin(int p, int type) {
		boolean human = players[p] == null;
		// Offer phase: a move with moveArg 1, or a computer choice of 1, takes the up card.
		// Anything else is a decline: event 100 for the first and 101 for the second. After two
		// declines, event 102 starts normal draws with the seat that did not deal.
		if (phase == 2) {
			if (human && type != 1) {
				return;
			}
			if (human ? moveArg == 1 : players[p].chooseDraw() == 1) {
				takeCard(p, true);
				return;
			}
			queue(offers == 0 ? 100 : 101, p, 0);
			currentPlayer = 1 - p;
			if (++offers == 2) {
				queue(102, 0, 0);
				phase = 3;
				currentPlayer = 1 - dealer;
			}
		} else if (phase == 3) {
			if (human && type != 1) {
				return;
			}
			// moveArg 1 takes the top of the discard pile; any other value takes a card from
			// drawCard.
			takeCard(p, human ? moveArg == 1 : players[p].chooseDraw() == 1);
		} else if (phase == 4) {
			byte card;
			boolean knock;
			if (human) {
				// The human sends a card code, not a slot: type 2 discards it and type 4 knocks
				// with it. A card not in the hand is ignored.
				card = (byte) moveArg;
				knock = type == 4;
				if (type != 2 && !knock || CardDeck.indexOfCard(card, hands[p], 11) < 0) {
					return;
				}
				// a knock over ten deadwood is refused: the card goes back to the hand, still to be discarded
				byte[] rest = new byte[11];
				System.arraycopy(hands[p], 0, rest, 0, 11);
				rest[CardDeck.indexOfCard(card, rest, 11)] = -1;
				if (knock && bestMelds(rest, new byte[11]) > 10) {
					// The refused knock queues the same 104 and 111 events as takeCard, with the
					// card kept in the hand and phase 4 unchanged.
					queue(104, p, card);
					queue(111, p, 0);
					return;
				}
			} else {
				card = (byte) players[p].chooseDiscard();
				knock = players[p].shouldKnock();
			}
			discard(p, card, knock);
		} else if (declared) {
			// Phase 5 scores only after setPlayerData has marked a declaration.
			nextDeclarer();
		}
	}

	private void takeCard(int p, boolean fromPile) {
		byte card;
		if (fromPile) {
			card = pile[--pileCount];
			updatePile();
			recordPassed(p, card);
		} else {
			card = drawCard();
		}
		// The card goes into the first empty slot, which after a 10-card hand is slot 10.
		hands[p][CardDeck.indexOfCard((byte) -1, hands[p], 11)] = card;
		cardsPlayed++;
		phase = 4;
		currentPlayer = p;
		if (players[p] != null) {
			players[p].setHand(hands[p], 11);
		}
		// Bit 0x80 in a marks a card taken from the discard pile.
		queue(104, fromPile ? p | 0x80 : p, card);
		queue(111, p, 0);
	}

	private void updatePile() {
		// Slot 0 holds the pile's top card and slot 1 the card under it; -1 when the pile is too
		// small.
		trickCards[0] = pileCount > 0 ? pile[pileCount - 1] : -1;
		trickCards[1] = pileCount > 1 ? pile[pileCount - 2] : -1;
	}

	private void discard(int p, byte card, boolean knock) {
		byte[] hand = hands[p];
		byte[] group = groups[p];
		// hand and group shift together so groups stays parallel to the hand.
		for (int i = CardDeck.indexOfCard(card, hand, 11); i < 10; i++) {
			hand[i] = hand[i + 1];
			group[i] = group[i + 1];
		}
		hand[10] = -1;
		group[10] = 0;
		pile[pileCount++] = card;
		updatePile();
		recordPlayed(p, card);
		queue(105, card, p);
		// A knock counts only if the 10 cards left can be melded down to at most 10 deadwood;
		// otherwise the discard is an ordinary turn.
		if (knock && bestMelds(hand, new byte[11]) <= 10) {
			knocker = p;
			currentPlayer = p;
			phase = 5;
			declared = false;
			queue(106, p, 0);
			// A computer knocker prepares and declares at once. A human knocker gets the best
			// arrangement and must then declare through setPlayerData.
			if (players[p] != null) {
				players[p].prepareShowdown(false);
				nextDeclarer();
			} else {
				arrangeBest(p);
			}
		} else if (topIndex < 2) {
			phase = 6;
			queue(103, 0, 0);
		} else {
			phase = 3;
			currentPlayer = 1 - p;
		}
	}

	// the knocker has declared: the defender declares next, then the hand is scored
	private void nextDeclarer() {
		// First call, on the knocker's turn: declared melds that leave more than 10 deadwood are
		// replaced by the best ones. A human defender gets the best arrangement and must declare,
		// so scoring waits for the next call. A computer defender continues straight to scoring.
		declared = false;
		if (currentPlayer == knocker) {
			if (countDeadwood(hands[knocker], groups[knocker], true) > 10) {
				arrangeBest(knocker);
			}
			currentPlayer = 1 - knocker;
			if (players[currentPlayer] == null) {
				arrangeBest(currentPlayer);
				return;
			}
			players[currentPlayer].prepareShowdown(false);
		}
		int defender = 1 - knocker;
		int knockerDeadwood = countDeadwood(hands[knocker], groups[knocker], true);
		// The defender may lay off cards on the knocker's melds only when the knocker has
		// deadwood.
		if (knockerDeadwood > 0) {
			markLayOffs(hands[defender], groups[defender], hands[knocker], groups[knocker]);
		}
		int defenderDeadwood = countDeadwood(hands[defender], groups[defender], true);
		roundScores[0] = 0;
		roundScores[1] = 0;
		// Gin scores the defender's deadwood + 25. An undercut (defender at or below knocker)
		// gives the defender the difference + 25: knocker 7 and defender 5 give the defender 27.
		// Otherwise knocker 7 and defender 20 give the knocker 13.
		if (knockerDeadwood == 0) {
			winner = knocker;
			roundScores[winner] = defenderDeadwood + 25;
		} else if (defenderDeadwood <= knockerDeadwood) {
			winner = defender;
			roundScores[winner] = knockerDeadwood - defenderDeadwood + 25;
		} else {
			winner = knocker;
			roundScores[winner] = defenderDeadwood - knockerDeadwood;
		}
		totalScores[winner] += roundScores[winner];
		// Only the hand winner's total changes, so only that total can end the match.
		finished = totalScores[winner] >= gameLimit;
		endHand();
	}

	// give the player the melds with the least deadwood, melds first
	private void arrangeBest(int p) {
		bestMelds(hands[p], groups[p]);
		sortHand(hands[p], groups[p], false, false);
		if (players[p] == null) {
			// Event 108 tells the view that seat 0's hand was rearranged.
			queue(108, 1, 0);
		}
	}

	// fills groups with the melds leaving the least deadwood and returns that deadwood
	private int bestMelds(byte[] cards, byte[] cardGroups) {
		// Every mask from 7 to 2047 is tried, because masks below 7 select at most two slots; a
		// mask that touches an empty slot is dropped. Deadwood is the hand total minus the best
		// melds' value: a total of 60 with melds worth 45 leaves 15. Groups are numbered 1, 2, …
		// in the order the search picked the melds.
		byte[] meld = new byte[11];
		meldCount = 0;
		for (int mask = 7; mask < 2048; mask++) {
			int n = 0;
			int value = 0;
			for (int i = 0; i < 11 && n >= 0; i++) {
				if ((mask >> i & 1) != 0) {
					if (cards[i] < 0) {
						n = -1;
					} else {
						meld[n++] = cards[i];
						value += cardValue(cards[i]);
					}
				}
			}
			if (n >= 3 && isValidMeld(meld, n)) {
				melds[meldCount] = mask;
				meldValues[meldCount++] = value;
			}
		}
		bestValue = 0;
		bestDepth = 0;
		searchMelds(0, 0, 0, 0);
		int total = 0;
		for (int i = 0; i < 11; i++) {
			cardGroups[i] = 0;
			if (cards[i] >= 0) {
				total += cardValue(cards[i]);
			}
			for (int k = 0; k < bestDepth; k++) {
				if ((melds[bestPick[k]] >> i & 1) != 0) {
					cardGroups[i] = (byte) (k + 1);
				}
			}
		}
		return total - bestValue;
	}

	/**
	 * Depth-first over meld indexes in rising order, adding only melds that share no slot with
	 * those already used. A combination replaces the best one only if its value is strictly
	 * higher, so ties keep the first one found.
	 */
	private void searchMelds(int from, int used, int depth, int value) {
		if (value > bestValue) {
			bestValue = value;
			bestDepth = depth;
			for (int k = 0; k < depth; k++) {
				bestPick[k] = pick[k];
			}
		}
		for (int m = from; m < meldCount; m++) {
			if ((melds[m] & used) == 0) {
				pick[depth] = m;
				searchMelds(m + 1, used | melds[m], depth + 1, value + meldValues[m]);
			}
		}
	}
}
