/**
 * A computer opponent for three games chosen by gameType: two 13-card trick games (types 1 and 2)
 * and an 11-card meld game (type 3). Every decision uses a per-slot scores array that runs
 * parallel to cards. The array is seeded with noise, then a level-specific chain of scoring passes
 * blends each card's score toward targets, and the highest-scoring legal or held card wins. The
 * level (1 to 12) decides which passes run and how hard they push, while strength, riskLevel and
 * accuracy from setLevelAndStrength tune noise and thresholds. All game facts and all randomness
 * come from the shared CardGameEngine. State such as plan, planFlags, declinedKnock, pickedUpCard
 * and lastDiscard carries over between calls on the same instance.
 */
public final class CafeCardsPlayer implements CardConstants, CardPlayer {

    /**
     * Chooses the card layout in the constructor and the merge path in setHand: types 1 and 2 use
     * 13 card slots, type 3 uses 11 slots plus meld group arrays.
     */
    private int gameType = 0;
    /**
     * Playing level from 1 to 12; every decision method switches on it to pick its scoring passes.
     * For other values the trick and pass choices rest only on the random seed scores, and
     * chooseBid returns 0.
     */
    private int level = 0;
    /**
     * After setLevelAndStrength both strength and riskLevel lie in 0..10. strength damps the seed
     * noise in refreshScores and feeds many aggression arguments, while riskLevel drives the
     * meld-game settings in configureGin.
     */
    private int strength = 5;
    private int riskLevel = 5;
    private CardGameEngine _table = null;
    private int _position = -1;
    /**
     * The engine's own array for this seat, fetched once in the constructor. Legality checks index
     * into it, so pickBestCard maps a slot of cards to its position here before asking the engine.
     */
    private byte[] tableHand;
    /**
     * This player's working copy of the hand, where -1 marks an empty slot. scores, groups and
     * every cardMask bit use the same slot index.
     */
    private byte[] cards;
    private int cardCount;
    /**
     * Per-slot preference, where higher means more likely to be played, passed or discarded.
     * rescaleScores keeps it within -1000..1000, and 99999 or 9999 mark slots to skip, because
     * indexOfMaxScore ignores values of 7999 and above. During bidding, slot 0 instead holds the
     * trick estimate times 100.
     */
    private int[] scores;
    /**
     * Decision shared by the passes of one call and read by later passes in the chain. In the
     * 13-card play it is 1 for normal play and 2 once decideMoonShot chooses to go for all points.
     * In chooseSpadesCard it is 1 to take the trick and 2 to duck it. choosePlayCard does not
     * reset it, so it carries over between tricks.
     */
    private int plan;
    /**
     * Bit 1 and bit 2 are set and cleared by scoreSetOpponents and persist across tricks until
     * chooseBid clears them.
     */
    private int planFlags;
    /**
     * Filled by CardDeck.countSuits before each 13-card decision; suitCounts is indexed by suit
     * 0..3 and counts held cards.
     */
    private int[] rankCounts = new int[14];
    private int[] suitCounts = new int[4];
    /**
     * Meld group id per slot in the 11-card game; 0 means the card is in no group and counts as
     * loose in the deadwood and discard logic.
     */
    private byte[] groups;
    /**
     * Scratch arrangement. arrangeHand, shouldKnock and scoreGinDiscards rebuild it from cards and
     * groups with minimum size 3 and gap 0. chooseDraw also uses it to save and restore the hand
     * around a trial pick-up, so its contents depend on which of these methods ran last.
     */
    private byte[] tempGroups;
    private byte[] tempCards;
    /**
     * Snapshot of groups that scoreGinDiscards copies back after each trial removal of one card.
     */
    private byte[] savedGroups;
    /**
     * The hand without the picked-up card, handed to the engine's evaluateHand alongside the trial
     * hand.
     */
    private byte[] otherCards;
    private byte[] otherGroups;
    /**
     * The card this player last discarded. chooseDraw declines to take it back when it is offered,
     * and clearHand resets it to -1.
     */
    private byte lastDiscard = -1;
    /**
     * Set by clearHand so that the next chooseDraw or prepareShowdown runs arrangeHand before
     * anything else.
     */
    private boolean needsArrange;
    /**
     * Capped at 10. Only applyNoise reads it: noise is added when random(100) falls below 11 -
     * accuracy.
     */
    private int accuracy = 10;
    private boolean hasQueenOfSpades;
    private byte leadSuit;
    private byte winningRank;
    private byte winningSuit;
    // 0 = leading, 1 = can follow the lead suit, 2 = void in the lead suit
    private int followState;
    private int winningPlayer;
    /**
     * Tricks taken minus tricks bid, for this seat, for this seat plus partner, and for the two
     * opponents. They are recomputed at the start of chooseSpadesCard, and a negative value means
     * the bid is not yet made.
     */
    private int ownSurplus;
    private int teamSurplus;
    private int opponentSurplus;
    /**
     * True when this seat bid 0; scoreTakeOrDuck then starts from ducking rather than taking.
     */
    private boolean bidNil;
    private int partner;
    private int nextPlayer;
    private int previousPlayer;
    /**
     * Weight tables handed to the engine's meld routines. levelWeights maps each level to one of
     * them, and chooseDraw also reads entry 15 directly as a pick-up bias.
     */
    private static short[] weightsLevels1And3 = {46, 1, 182, 26, 33, -1, 30, 216, 32, 265, 9, 44, 3, 17, 33, 120};
    private static short[] weightsLevel6 = {49, -5, 159, 18, 40, -1, 60, 217, 44, 245, 21, 56, 29, 79, 28, 100};
    private static short[] weightsLevels2And5And7 = {50, 15, 190, 20, 17, -2, 50, 80, 40, 250, 20, 35, 0, 30, 50, 100};
    private static short[] weightsLevels8And10 = {56, 14, 242, 12, 27, 1, 35, 51, 39, 359, 47, 56, 11, 64, 68, 81};
    private static short[] weightsLevels4And11 = {18, 34, 153, 54, 33, 1, 43, 87, 30, 161, 16, 26, 42, 66, 80, 69};
    private static short[] weightsLevels9And12 = {34, 21, 96, 35, 32, 5, 40, 125, 46, 301, 45, 101, 41, 93, 83, 110};
    /**
     * The card taken from the discard in chooseDraw, or -1. scoreGinDiscards lowers its discard
     * score so it is not thrown straight back.
     */
    private byte pickedUpCard;
    /**
     * Meld-game knobs that configureGin rewrites on every call from riskLevel and level. They
     * cover search tries, improvement passes for arranging and knock checks, the allowed rank gap,
     * minimum group sizes, the knock threshold, pick-up caution and several yes/no behaviours.
     */
    private int pickupTries = 5;
    private int arrangePasses = 10;
    private int knockPasses = 10;
    private int matchGap = 0;
    private int meldMinimum = 2;
    private int pickupMeldMinimum = 2;
    private int minGroupId = 0;
    private int knockThreshold = 10;
    private int pickupCaution = 10;
    private boolean chainSearch = false;
    private boolean requireMeldForPickup = true;
    private boolean checkKnockOnPickup = true;
    private boolean considerPartialMatches = true;
    private boolean rearrangeForKnock = true;
    /**
     * Deadwood of the last temp arrangement counted in chooseDraw, shouldKnock or
     * scoreGinDiscards. reconsiderKnock reads the value left by shouldKnock.
     */
    private int deadwood = 100;
    /**
     * Remembers that reconsiderKnock declined last time, which raises the chance to decline again
     * on the next check.
     */
    private boolean declinedKnock = false;

    static {
        short[] extraWeights = {50, 15, 190, 20, 17, -2, 50, 80, 40, 250, 45, 50, 0, 50, 50, 100};
        short[] strongWeights = {31, 18, 108, 35, 31, 3, 44, 96, 42, 290, 44, 83, 40, 92, 81, 119};
        byte[][] playBias = {{10, 3, 3, 10, 3, 15, 10, 20}, {5, 5, 0, 0, 10, 30, 15, 10}, {0, 0, 0, 0, 0, 5, 0, 15},
                {0, 5, 0, 0, 5, 10, 30, 0}, {0, 10, 20, 0, 5, 40, 40, 0}, {0, 0, 50, 0, 0, 60, 80, 0},
                {20, 5, 10, 30, 5, 5, 0, 10}, {20, 0, 20, 20, 0, 0, 0, 20}, {30, 0, 10, 25, 20, 0, 0, 10},
                {0, 15, 0, 0, 10, 15, 30, 0}, {0, 15, 15, 0, 5, 25, 50, 0}, {30, 20, 15, 50, 20, 0, 0, 10},
                {0, 50, 20, 0, 10, 30, 20, 5}, {10, 5, 0, 5, 0, 10, 0, 40}, {0, 10, 0, 0, 0, 10, 0, 15},
                {5, 5, 0, 5, 5, 10, 5, 15}, {5, 0, 0, 0, 5, 10, 5, 15}, {15, 5, 10, 30, 5, 0, 0, 5}};
        byte[][] followBias = {{10, 3, 3, 10, 3, 15, 10, 20}, {0, 5, 0, 10, 0, 10, 10, 15}, {0, 10, 0, 10, 10, 20, 5, 30},
                {0, 5, 10, 30, 5, 20, 0, 10}, {0, 5, 10, 30, 10, 20, 0, 10}, {5, 5, 20, 50, 5, 30, 5, 0},
                {10, 0, 0, 20, 20, 20, 20, 20}, {0, 0, 0, 0, 15, 30, 20, 0}, {0, 10, 10, 10, 10, 0, 15, 10},
                {0, 40, 40, 25, 20, 10, 0, 0}, {30, 10, 20, 20, 0, 10, 0, 20}, {0, 15, 10, 5, 10, 30, 20, 10},
                {20, 50, 20, 30, 20, 50, 5, 10}, {10, 10, 0, 10, 0, 15, 10, 50}, {0, 10, 0, 0, 0, 10, 0, 15},
                {5, 5, 0, 5, 5, 10, 5, 15}, {5, 0, 5, 5, 5, 5, 5, 15}, {0, 0, 0, 0, 5, 10, 5, 5}};
        byte[][] suitBias = {{-20, -10, -80, -50, -100, 30, 50, 20}, {0, 0, 0, 10, -50, 10, 0, 0},
                {0, 0, 40, 30, 20, 20, 10, 0}, {20, -50, -70, 20, -80, -20, -70, 20},
                {-20, -30, -30, -30, -30, -30, -30, -50}, {20, 20, 40, 20, 50, -10, 20, -30},
                {0, 30, 10, -20, -40, 0, 90, 0}, {-10, 50, 20, 20, 30, -30, 0, -20},
                {-20, -10, -30, -10, -80, -20, -10, 50}, {-40, -40, -90, -40, -100, 40, -40, 80},
                {-50, 0, 20, -30, -60, 20, 70, 0}, {-70, -30, -30, -10, -40, 50, 20, 0}};
    }

    private CafeCardsPlayer() {}

    /**
     * Creates a CardPlayer
     * @param gameTable A reference to the parent table for this player.
     * @param gameType The game this player plays.
     * @param playerIndex The playerIndex of this player.
     */
    public CafeCardsPlayer(CardGameEngine gameTable, int gameType, int playerIndex) {
        this.gameType = gameType;
        _table = gameTable;
        _position = playerIndex;

        CardDeck.logTagged(this, "CLASS_ID=CafeCardsPlayer instantiating");

        // Only types 1, 2 and 3 allocate hand arrays; type 3 also needs the group and scratch
        // arrays used by the meld methods. For any other type cards and scores stay null.
        switch (this.gameType) {
            case 1:
            case 2:
                tableHand = _table.getHand(_position);
                cards = new byte[13];
                scores = new int[13];
                cardCount = 13;
                break;
            case 3:
                tableHand = _table.getHand(_position);
                cards = new byte[11];
                cardCount = 11;
                groups = new byte[11];
                tempGroups = new byte[11];
                tempCards = new byte[11];
                savedGroups = new byte[11];
                otherCards = new byte[11];
                otherGroups = new byte[11];
                scores = new int[11];
                break;
        }
    }

    public final void setLevelAndStrength(int level, int strength) {
        this.level = level;

        // strength is jittered by random(1) - random(1) before clamping to 0..10. riskLevel starts
        // at strength - 2 and keeps that value for levels outside 1..12, apart from the final
        // clamp.
        this.strength = strength + random(1) - random(1);
        if (this.strength > 10) this.strength = 10;
        if (this.strength < 0) this.strength = 0;
        riskLevel = this.strength - 2;

        switch (this.level) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Addition binds tighter than shift, so this is (random(9) + level) >> 1; level 4
                // with a draw of 8 gives 6. riskLevel is level + (strength >> 3) - 1, so level 3
                // with strength 8 gives 3.
                accuracy = random(9) + this.level >> 1;
                riskLevel = this.level + (this.strength >> 3) - 1;
                break;

            case 5:
            case 6:
            case 7:
            case 8:
                // This evaluates as (3 + random(13) + level * 3) >> 2, so level 6 with a draw of 5
                // gives 26 >> 2 = 6. riskLevel is ((level >> 1) + strength + 2) >> 1, so level 6
                // with strength 5 gives 10 >> 1 = 5.
                accuracy = 3 + random(13) + this.level * 3 >> 2;
                riskLevel = (this.level >> 1) + (this.strength + 2) >> 1;
                break;

            case 9:
            case 10:
            case 11:
                // (10 + draw + level * 6) >> 3: level 10 with a draw of 6 gives 76 >> 3 = 9.
                // riskLevel is (level + strength + 18) >> 2, which gives 8 for level 10 and
                // strength 6.
                accuracy = 10 + random(13) + this.level * 6 >> 3;
                riskLevel = this.level + this.strength + 18 >> 2;
                break;

            case 12:
                accuracy = 10 + random(13) + this.level * 6 >> 3;
                // At level 12 riskLevel depends on strength alone: (strength + 70) >> 3 runs from
                // 8 at strength 0 to 10 at strength 10.
                riskLevel = this.strength + 70 >> 3;
                break;

            default:
                break;
        }

        // Levels outside 1..12 keep the earlier accuracy. The clamps run for every level, so
        // configureGin can rely on riskLevel being within 0..10.
        if (accuracy > 10) accuracy = 10;
        if (riskLevel > 10) riskLevel = 10;
        if (riskLevel < 0) riskLevel = 0;
    }

    public final int getHandStrength() {
        return strength;
    }

    public final int getRiskLevel() {
        return riskLevel;
    }

    public final CardGameEngine getGameInfo() {
        return _table;
    }

    public final void setHand(byte[] newCards, int count) {
        // In the 11-card game after phase 1, the incoming hand is merged into the existing slots.
        // Cards that stay keep their slot and group id, and new cards fill freed slots. Otherwise,
        // or when the merge fails, the first count cards are copied straight over.
        if (gameType == 3 && _table.phase > 1) {
            boolean merged = true;

            // drop held cards that are no longer in the incoming hand
            boolean anyLeft = false;
            // Every held card missing from the new hand is cleared to -1 with group 0. anyLeft
            // records whether at least one card survived, because sorting is only needed then.
            for (int slot = 0; slot < 11; slot++) {
                if (cards[slot] > -1) {
                    int found = CardDeck.indexOfCard(cards[slot], newCards, 11);
                    if (found < 0) {
                        cards[slot] = -1;
                        groups[slot] = 0;
                    }
                }
                anyLeft |= cards[slot] > -1;
            }

            if (anyLeft) {
                _table.sortHand(cards, groups, true, false);
            }

            // put each new card into a free slot
            for (int n = 0; n < count; n++) {
                int found;
                // A new card that is already held is skipped. Otherwise it takes the first empty
                // slot, and found = 1 only marks success. If no empty slot is left, merged becomes
                // false and the plain copy below runs.
                if ((found = CardDeck.indexOfCard(newCards[n], cards, 11)) < 0) {
                    for (int slot = 0; slot < 11; slot++) {
                        if (cards[slot] <= -1) {
                            cards[slot] = newCards[n];
                            found = 1;
                            break;
                        }
                    }
                    if (found < 0) {
                        merged = false;
                    }
                }
            }
            if (merged) return;
        }
        // Fallback copy: slots from count onward keep their old content, and groups is left as it
        // was.
        for (int n = 0; n < count; n++) {
            cards[n] = newCards[n];
        }
    }

    public final void clearHand() {
        // Only the 11-card game has per-hand state to reset. Zeroing both arrangements and raising
        // needsArrange makes the next chooseDraw or prepareShowdown build melds from scratch.
        if (gameType == 3) {
            for (int i = 0; i < 11; i++) {
                tempGroups[i] = groups[i] = 0;
                tempCards[i] = cards[i] = -1;
            }
            lastDiscard = -1;
            needsArrange = true;
        }
    }

    public final void removeCard(byte card) {
        int index;
        // The search covers the whole array; a card that is not held leaves the hand unchanged.
        if ((index = CardDeck.indexOfCard(card, cards, cards.length)) >= 0) {
            cards[index] = -1;
        }
    }

    private int random(int range) {
        return _table.nextRandom(range);
    }

    private void refreshScores(int dampen) {
        for (int i = 0; i < cardCount; i++) {
            // Empty slots get 99999 so indexOfMaxScore never picks them. Held cards get symmetric
            // noise divided by dampen + 1, so with strength 5 a raw difference of 60 becomes 10.
            if (cards[i] == -1) {
                scores[i] = 99999;
            } else {
                scores[i] = (random(76) - random(76)) / (dampen + 1);
            }
        }
    }

    private void adjustScores(int range) {
        for (int i = 0; i < cardCount; i++) {
            if (cards[i] != -1) {
                // With blend 900 the new score is the old one plus 90% of the random offset,
                // clamped to ±1000. The pass only adds noise whose size grows with range, and
                // empty slots keep their marker.
                rescaleScores(i, scores[i] + random(range) - random(range), 900);
            }
        }
    }

    private int adjustByRandom(int value, int range) {
        // Unlike adjustScores there is no clamp, because during bidding this acts on the estimate
        // in scores[0].
        return value + random(range) - random(range);
    }

    // bit mask of held cards of the suit (-1 for any) within the rank range
    private int cardMask(int suit, int minRank, int maxRank, boolean exclude) {
        // Bit i stands for slot i of cards, and rank bounds are inclusive on CardDeck.displayRank.
        // For example, suit 0 with ranks 11..11 selects only the rank-11 card of suit 0. Empty
        // slots never get a bit, so masks never touch the 99999 markers.
        int mask = 0;
        int bit = 1;
        for (int i = 0; i < cardCount; i++) {
            if (cards[i] != -1) {
                byte cardSuit = CardDeck.suitOf(cards[i]);
                byte rank = CardDeck.displayRank(cards[i]);
                if ((suit < 0 || suit == cardSuit) && rank >= minRank && rank <= maxRank) {
                    mask |= bit;
                }
            }
            bit <<= 1;
        }
        return mask;
    }

    /**
     * Spreads the masked cards' scores by rank between a top and a bottom value; ascending puts
     * rank 13 at the top, descending puts it at the bottom. blend first pulls each masked score
     * toward 0. weight (per mille) sets how far top and bottom move from the cards' previous max
     * and min toward high and low, so weight 500 with high 900 and a previous max of 100 gives top
     * 500.
     */
    private void balanceScores(int high, int low, int mask, boolean unused, boolean ascending, int blend, int weight) {
        if (high <= low) {
            // When high does not exceed low, low becomes their midpoint and high rises by (low -
            // high) >> 12, which is 0 for gaps under 4096. With high 0 and low 0, every target
            // becomes 0.
            int shift = low - high >> 12;
            low = high + low >> 1;
            high += shift;
        }
        int maxScore = -1000;
        int minScore = 1000;
        int bit = 1;
        for (int i = 0; i < cardCount; i++) {
            if ((bit & mask) != 0) {
                if (scores[i] > maxScore) {
                    maxScore = scores[i];
                }
                if (scores[i] < minScore) {
                    minScore = scores[i];
                }
                // Max and min are read before this pull toward 0, so top and bottom reflect the
                // scores as they arrived.
                rescaleScores(i, 0, blend);
            }
            bit <<= 1;
        }
        // A single masked card, or equal scores, gives no spread to keep, so the requested high
        // and low take 99% of the weight.
        if (maxScore == minScore) {
            weight = 990;
        }
        int top = (high * weight + maxScore * (1000 - weight)) / 1000;
        int bottom = (low * weight + minScore * (1000 - weight)) / 1000;
        int jitter;
        // The jitter is about a 29th of the span but at least 2; for top 900 and bottom -900 it is
        // 62.
        if ((jitter = (top - bottom) / 29) < 2) {
            jitter = 2;
        }
        bit = 1;
        for (int i = 0; i < cardCount; i++) {
            if ((bit & mask) != 0) {
                byte rank = CardDeck.displayRank(cards[i]);
                int target;
                // Linear in rank out of 13: with bottom -900 and top 900, ascending sends rank 13
                // to 900 and rank 0 to -900. The final pull uses blend 950, so the rank target
                // largely replaces the old score.
                if (ascending) {
                    target = bottom + (top - bottom) * rank / 13;
                } else {
                    target = top - (top - bottom) * rank / 13;
                }
                rescaleScores(i, target + (random(jitter) - random(jitter)), 950);
            }
            bit <<= 1;
        }
    }

    private void setScoresInMask(int value, int mask, int blend) {
        int bit = 1;
        for (int i = 0; i < cardCount; i++) {
            if ((bit & mask) != 0) {
                rescaleScores(i, value, blend);
            }
            bit <<= 1;
        }
    }

    // target and blend are out of 1000
    private void rescaleScores(int index, int target, int blend) {
        // blend is forced into 1..999, so a call neither leaves a score untouched nor fully
        // replaces it. For example, 200 pulled toward 1000 with blend 250 gives (200 * 750 + 1000
        // * 250) / 1000 = 400. The result is clamped to -1000..1000.
        if (blend < 1) blend = 1;
        if (blend > 999) blend = 999;
        scores[index] = scores[index] * (1000 - blend) + target * blend;
        scores[index] /= 1000;
        if (scores[index] > 1000) scores[index] = 1000;
        if (scores[index] < -1000) scores[index] = -1000;
    }

    // stretches the valid scores linearly onto the range low..high
    private void normalizeScores(int high, int low) {
        int maxScore = -1000;
        int minScore = 1000;
        for (int i = 0; i < cardCount; i++) {
            if (scores[i] < 7999) {
                if (scores[i] > maxScore) maxScore = scores[i];
                if (scores[i] < minScore) minScore = scores[i];
            }
        }
        // If all valid scores are equal, including the case of a single valid slot, they stay as
        // they are and no division by zero occurs. With high 900 and low -900, scores of 100, 300
        // and 500 become -900, 0 and 900.
        if (maxScore == minScore) return;
        for (int i = 0; i < cardCount; i++) {
            if (scores[i] < 7999) {
                int offset = scores[i] - minScore;
                int scaled = offset * (high - low) / (maxScore - minScore);
                scores[i] = scaled + low;
            }
        }
    }

    private int indexOfMaxScore() {
        // Returns -1 when every slot is at 7999 or more. Ties go to the lowest slot, because only
        // a strictly greater score replaces the best.
        int best = -1;
        int bestScore = -1001;
        for (int i = 0; i < cardCount; i++) {
            if (scores[i] > bestScore && scores[i] < 7999) {
                bestScore = scores[i];
                best = i;
            }
        }
        return best;
    }

    private byte highestRankOfSuit(byte suit, boolean legalOnly, boolean highest) {
        // With highest false it returns the lowest qualifying rank. It returns -1 (highest) or 14
        // (lowest) when no card qualifies. suit -1 accepts any suit, and legalOnly also asks the
        // engine whether the slot is a legal play, with suit 3 restricted until trump is broken.
        byte best = -1;
        if (!highest) {
            best = 14;
        }
        for (byte i = 0; i < cardCount; i++) {
            if (cards[i] != -1 && (suit == -1 || CardDeck.suitOf(cards[i]) == suit)
                    && (!legalOnly || _table.isLegalPlay(i, tableHand, cardCount, _table.trumpBroken ? -1 : 3))) {
                byte rank = CardDeck.displayRank(cards[i]);
                if (highest) {
                    if (rank > best) best = rank;
                } else if (rank < best) {
                    best = rank;
                }
            }
        }
        return best;
    }

    private int countCardsAbove(byte suit, byte rankAbove) {
        // Counts own cards of the suit with a strictly higher rank. Callers combine it with
        // _table.playedAbove to find the higher cards still out: 13 - rank - (held above + played
        // above).
        int count = 0;
        for (byte i = 0; i < cardCount; i++) {
            if (cards[i] != -1 && CardDeck.suitOf(cards[i]) == suit && CardDeck.displayRank(cards[i]) > rankAbove) {
                count++;
            }
        }
        return count;
    }

    final int applyNoise(int scoreIn, int scoreMin, int scoreMax) {
        // Noise is added only when random(100) falls below 11 - accuracy. Its range grows with the
        // input and with scoreMax, its effect shrinks as accuracy rises, and the result is clamped
        // to 0..scoreMax.
        if (random(100) < 11 - accuracy) {
            int noise = 8 + scoreIn * 3 + scoreMax;
            if ((scoreIn += (random(noise) - random(noise)) / (10 + accuracy)) > scoreMax) {
                scoreIn = scoreMax;
            }
            if (scoreIn < 0) {
                scoreIn = 0;
            }
        }
        return scoreIn;
    }

    /**
     * Picks the highest scoring card that is a legal play.
     * @return the card's index in the table hand, or in our own array when returnTableIndex is false.
     */
    private int pickBestCard(boolean returnTableIndex, boolean cardPlay, byte trumpSuit) {
        // Clamping to ±1125 means a tried card, lifted by 9999, sits at 8874 or more, above
        // indexOfMaxScore's 7999 limit. Untried cards stay far below 8874. Only 13 slots are
        // handled, so this serves the 13-card games.
        for (int i = 0; i < 13; i++) {
            if (cards[i] > -1) {
                if (scores[i] > 1125) scores[i] = 1125;
                if (scores[i] < -1125) scores[i] = -1125;
            } else {
                scores[i] = 99999;
            }
        }
        int best;
        int tableIndex;
        // Tries cards from the best downward until the engine accepts one. trumpSuit is passed to
        // isLegalPlay as the restricted suit until _table.trumpBroken is set, after which -1 is
        // passed.
        do {
            best = indexOfMaxScore();
            tableIndex = CardDeck.indexOfCard(cards[best], tableHand, 13);
            scores[best] += 9999;
        } while (!_table.isLegalPlay(tableIndex, tableHand, 13, _table.trumpBroken ? -1 : trumpSuit));

        // undo the marks left on the cards that were tried
        for (int i = 0; i < 13; i++) {
            while (cards[i] > -1 && scores[i] >= 8874) {
                scores[i] -= 9999;
            }
        }
        if (returnTableIndex) return tableIndex;
        return best;
    }

    private void analyzeTrick() {
        // rankCounts and suitCounts are refreshed here as well, so later passes see the current
        // hand.
        CardDeck.countSuits(cards, 13, rankCounts, suitCounts);
        leadSuit = _table.getLeadSuit();
        int trump = -1;
        // Only type 2 has a fixed trump, suit 0, so that is what the winning rank, suit and player
        // account for. The other types pass -1.
        if (gameType == 2) {
            trump = 0;
        }
        winningRank = _table.getWinningRank((byte) trump);
        winningSuit = _table.getWinningSuit((byte) trump);
        winningPlayer = _table.findTrickWinner(trump);
        if (_table.cardsInTrick == 0) {
            followState = 0;
            return;
        }
        if (suitCounts[leadSuit] != 0) {
            followState = 1;
            return;
        }
        followState = 2;
    }

    public final int choosePlayCard() {
        // Order matters: seed noise first, then trick facts, then a level chain in which each pass
        // blends onto the scores left by the previous ones. Later passes therefore have the
        // strongest say, and decideMoonShot must run before the branches that read plan.
        refreshScores(strength);
        analyzeTrick();
        // Several passes branch on holding QUEEN_OF_SPADES, so the flag is refreshed before the
        // level chain runs.
        hasQueenOfSpades = CardDeck.indexOfCard(QUEEN_OF_SPADES, cards, 13) >= 0;
        switch (level) {
            case 1:
                // When decideMoonShot sets plan 2, level 1 runs only the all-points pass, plus
                // scoreBasicPlay when random(11) falls below strength.
                decideMoonShot(4, -50);
                adjustScores(300);
                if (plan == 2) {
                    scoreMoonPlay(1 + strength / 3);
                    if (random(11) < strength) {
                        scoreBasicPlay(0);
                    }
                    break;
                }
                scoreSuitPlay(5);
                scoreBasicPlay(1 + strength / 3);
                break;

            case 2:
                scoreBasicPlay(4 + strength / 3);
                scoreDuck(2);
                adjustScores(50);
                break;

            case 3:
                decideMoonShot(0, -100);
                if (plan == 2) {
                    scoreMoonPlay(1 + strength / 3);
                    break;
                }
                scoreBasicPlay(2 + strength / 3);
                scoreSpadeLead(10);
                adjustScores(50);
                break;

            case 4:
                scoreSuitPlay(6 + strength / 4);
                scoreDuck(10);
                scoreSpadeLead(8);
                scoreFlushQueen(7);
                scoreKnownCards(3);
                break;

            case 5:
                scoreSuitPlay(10);
                if (plan == 2) {
                    // plan is not reset in this method, so level 5 only reconsiders a shot chosen
                    // earlier, for example during choosePassCards. Without one it never starts a
                    // shot here.
                    decideMoonShot(7, 100);
                }
                if (plan == 2) {
                    scoreMoonPlay(5 + strength / 4);
                    break;
                }
                scoreBasicPlay(8);
                scoreDuck(7);
                scoreBlockMoon(7 + strength / 4);
                scoreFlushQueen(1);
                break;

            case 6:
                decideMoonShot(7, -120);
                if (plan == 2) {
                    scoreMoonPlay(6 + strength / 4);
                    break;
                }
                scoreBasicPlay(7);
                scoreSpadeLead(8);
                scoreBlockMoon(5 + strength / 3);
                scoreFlushQueen(4);
                break;

            case 7: {
                // A shot newly chosen on this trick is dropped when random(10) falls below 4,
                // while a shot carried over from an earlier call is kept.
                boolean wasShooting = plan == 2;
                decideMoonShot(5, 50);
                if (!wasShooting && plan == 2 && random(10) < 4) {
                    plan = 1;
                }
                if (plan == 2) {
                    scoreMoonPlay(5 + strength / 4);
                    break;
                }
                scoreBasicPlay(8);
                scoreFlushQueen(0);
                scoreSpadeLead(7);
                scoreDuck(7);
                scoreBlockMoon(3);
                break;
            }

            case 8:
                decideMoonShot(7, 0);
                if (plan == 2) {
                    scoreMoonPlay(8);
                    break;
                }
                scoreBasicPlay(8 + strength / 4);
                scoreSpadeLead(0);
                scoreKnownCards(2);
                scoreFlushQueen(6);
                break;

            case 9:
                decideMoonShot(7, -10);
                if (plan == 2) {
                    scoreMoonPlay(7);
                    break;
                }
                scoreBasicPlay(4 + strength / 4);
                scoreDuck(6);
                scoreSpadeLead(1);
                scoreKnownCards(3);
                scoreFlushQueen(7);
                scoreBlockMoon(8);
                break;

            case 10:
                decideMoonShot(8, 60);
                if (plan == 2) {
                    scoreMoonPlay(6);
                    break;
                }
                scoreBasicPlay(4 + strength / 4);
                scoreSpadeLead(0);
                scoreDuck(7);
                scoreKnownCards(7);
                scoreFlushQueen(9);
                scoreBlockMoon(7 + strength / 4);
                break;

            case 11:
                // Level 11 lays down its basic, lead and duck scores before deciding on a shot, so
                // scoreMoonPlay blends onto those scores rather than onto plain noise.
                scoreBasicPlay(10);
                scoreSpadeLead(5);
                scoreDuck(7);
                decideMoonShot(9, -20);
                if (plan == 2) {
                    scoreMoonPlay(10);
                    break;
                }
                scoreKnownCards(8 + strength / 4);
                scoreBlockMoon(8);
                scoreFlushQueen(6);
                break;

            case 12:
                scoreBasicPlay(10);
                decideMoonShot(10, -40);
                if (plan == 2) {
                    scoreMoonPlay(10);
                    break;
                }
                scoreSpadeLead(5);
                scoreDuck(6);
                scoreKnownCards(10);
                scoreFlushQueen(6);
                scoreBlockMoon(10);
                break;

            default:
                break;
        }
        // The result is the card's position in tableHand, and suit 3 is the restricted suit while
        // trump is unbroken.
        return pickBestCard(true, true, (byte) 3);
    }

    /**
     * @return bit mask of the three cards to pass.
     */
    public final int choosePassCards() {
        refreshScores(strength);
        // plan is reset so the shot decision while passing starts from plan 0. Because of this
        // reset, decideMoonShot treats the hand as not yet shooting.
        plan = 0;
        CardDeck.countSuits(cards, 13, rankCounts, suitCounts);
        hasQueenOfSpades = CardDeck.indexOfCard(QUEEN_OF_SPADES, cards, 13) >= 0;
        switch (level) {
            case 1:
                decideMoonShot(4, -80);
                if (plan == 2) {
                    scoreMoonPass(1 + strength / 3);
                } else {
                    scorePassCards(1 + strength / 3);
                }
                adjustScores(200);
                break;
            case 2:
                scorePassCards(3 + strength / 2);
                adjustScores(150);
                break;
            case 3:
                scorePassCards(0 + strength / 3);
                adjustScores(300);
                break;
            case 4:
                scorePassCards(5 + strength / 3);
                scoreSafePass(1);
                break;
            case 5:
                scorePassCards(7 + strength / 5);
                scoreSafePass(6 + strength / 3);
                decideMoonShot(8, 120);
                if (plan == 2) {
                    scoreMoonPass(4 + strength / 3);
                }
                break;
            case 6:
                decideMoonShot(5, -350);
                if (plan == 2) {
                    scoreMoonPass(1 + strength / 3);
                } else {
                    scorePassCards(5 + strength / 5);
                    scoreSafePass(5 + strength / 4);
                }
                adjustScores(90);
                break;
            case 7:
                scorePassCards(7);
                scoreSafePass(3);
                decideMoonShot(7 + strength / 3, -30);
                if (plan == 2) {
                    scoreMoonPass(6 + strength / 3);
                }
                break;
            case 8:
                scorePassCards(5 + strength / 3);
                decideMoonShot(7, -50);
                if (plan == 2) {
                    scoreMoonPass(9);
                }
                break;
            case 9:
                decideMoonShot(7, 0);
                if (plan == 2) {
                    scoreMoonPass(7 + strength / 3);
                    break;
                }
                scorePassCards(6 + strength / 5);
                scoreSafePass(9);
                break;
            case 10:
                scorePassCards(9 + strength / 5);
                scoreSafePass(9);
                break;
            case 11:
                scorePassCards(9);
                decideMoonShot(8, 0);
                if (plan == 2) {
                    scoreMoonPass(9);
                    break;
                }
                scoreSafePass(8);
                break;
            case 12:
                scorePassCards(10);
                scoreSafePass(10);
                decideMoonShot(10, -50);
                if (plan == 2) {
                    scoreMoonPass(10);
                }
                break;
            default:
                break;
        }
        // Takes the three highest scores one at a time. Each pick is set to 9999 so
        // indexOfMaxScore skips it in the next round. The result has bit i set for slot i, the
        // same layout as cardMask.
        int chosen = 0;
        int picked = 0;
        while (picked < 3) {
            int best = indexOfMaxScore();
            int bit;
            if (((bit = 1 << best) & chosen) == 0) {
                chosen |= bit;
                picked++;
                scores[best] = 9999;
            }
        }
        return chosen;
    }

    private void scorePassCards(int aggression) {
        // The blend grows by 70 per aggression step, so aggression 5 pulls with 450 per mille.
        int blend = 100 + aggression * 70;
        byte bestSuit = -1;
        // A three-card suit is singled out only if its value beats this random bar of aggression
        // times random(5).
        int bestValue = aggression * random(5);

        // look for a three card suit worth passing away
        for (byte suit = 0; suit < 4; suit++) {
            if (suitCounts[suit] == 3) {
                // The value is ten times the top rank plus noise of about ±15, plus the ranks of
                // the suit's cards. Suit 0 below 80 is made negative, and suits 3 and 2 get +15
                // and +5. A suit 1 holding ranks 12, 7 and 3 with zero noise scores 120 + 22 =
                // 142.
                int value = highestRankOfSuit(suit, false, true) * 10 + (random(30) - 15);
                if (suit == 0 && value < 80) {
                    value = -aggression * 10;
                }
                if (suit == 3) {
                    value += 15;
                }
                if (suit == 2) {
                    value += 5;
                }
                for (int n = 0; n < cardCount; n++) {
                    byte card = cards[n];
                    if (suit == CardDeck.suitOf(card)) {
                        value += CardDeck.displayRank(card);
                    }
                }
                if (value > bestValue) {
                    bestValue = value;
                    bestSuit = suit;
                }
            }
        }
        for (int n = 0; n < cardCount; n++) {
            byte card;
            if ((card = cards[n]) != -1) {
                byte rank = CardDeck.displayRank(card);
                byte suit = CardDeck.suitOf(card);
                if (card == QUEEN_OF_SPADES) {
                    // The QUEEN_OF_SPADES is pulled toward 1000 with a blend halfway between blend
                    // and 1000, which makes it a strong pass candidate.
                    rescaleScores(n, 1000, blend + 1000 >> 1);
                } else {
                    int target;
                    if (suit == 3) {
                        // Suit 3 targets run from 250 at rank 0 to 1000 at rank 13, via (scaled *
                        // 3 + 1000) >> 2.
                        int scaled = rank * 1000 / 13;
                        target = scaled * 3 + 1000 >> 2;
                    } else if (suit == 0) {
                        // Suit 0 above rank 11 targets 900 plus 100 per step, so rank 13 targets
                        // 1100 and is clamped by rescaleScores. Lower ranks drop quickly:
                        // aggression 5 gives 666 per rank below 11, so rank 10 targets 134 and
                        // rank 9 targets -532.
                        if (rank > 11) {
                            target = 900 + 100 * (rank - 11);
                        } else {
                            target = 800 - (aggression + 5) * 1000 / 15 * (11 - rank);
                        }
                    } else {
                        // Other suits reach zero at rank 4 + ((10 - aggression) >> 1). With
                        // aggression 6 that is rank 6, and rank 13 targets 7 * 875 / 9 = 680.
                        target = (rank - 4 - (10 - aggression >> 1)) * 875 / 9;
                    }
                    // With a chosen suit, its cards move halfway toward 1000 and all others
                    // halfway toward -1000, because the shift binds after the sum. A 680 target
                    // becomes 840 in the chosen suit and -160 elsewhere.
                    if (bestSuit > -1) {
                        if (bestSuit == suit) {
                            target = target + 1000 >> 1;
                        } else {
                            target = target - 1000 >> 1;
                        }
                    } else if (random(9) < aggression && suitCounts[suit] <= 3 && !hasQueenOfSpades && suit != 0) {
                        // Without a chosen suit, a short suit other than 0 may be targeted when we
                        // lack the queen. A two-card suit's rank 10 card with target 500 becomes
                        // (500 + 2000 + 760) / 4 = 815, and for suit 2 above aggression 6 it
                        // becomes (1000 + 815 * 7) >> 3 = 838.
                        int shortBy = 4 - suitCounts[suit];
                        target = (target + shortBy * 1000 + rank * 76) / (shortBy + 2);
                        if (suit == 2 && aggression > 6) {
                            target = 1000 + target * 7 >> 3;
                        }
                    }
                    rescaleScores(n, target, blend);
                }
            }
        }
    }

    private void scoreBasicPlay(int aggression) {
        // The blend grows by 80 per aggression step. QUEEN_OF_SPADES being played is checked
        // through the engine's record of played cards.
        int blend = 100 + aggression * 80;
        boolean queenPlayed = _table.isCardPlayed(QUEEN_OF_SPADES, this);
        int allMask = cardMask(-1, 0, 13, true);
        if (followState == 0) {
            for (byte suit = 0; suit < 4; suit++) {
                int suitMask = cardMask(suit, 0, 13, true);
                int remaining = _table.countPlayedInSuit(suit, this);
                // When leading, each suit is spread by rank. It is ascending (high ranks favoured)
                // only when fewer than 5 cards have been played and the suit's countPlayedInSuit
                // value is under 6.
                boolean ascending = _table.cardsPlayed < 5 && remaining < 6;
                int high = 850;
                // Holding the queen changes the targets. Suit 0 is spread with top 1000, ascending
                // only while its count is under 3, and players with riskLevel above 7 push it to
                // -1000 when queenPoints exceeds 13. The tops of the other suits fall to riskLevel
                // * 50.
                if (hasQueenOfSpades) {
                    if (suit == 0) {
                        ascending = remaining < 3;
                        high = 1000;
                        if (riskLevel > 7 && _table.queenPoints > 13) {
                            high = -1000;
                        }
                    } else {
                        high = 0 + riskLevel * 50;
                    }
                }
                if (suit == 3) {
                    ascending = false;
                    // Suit 3 is spread descending with a top just under 1000: blend 500 gives 1000
                    // - ((1000 - 500) >> 3) = 938.
                    high = 1000 - (1000 - blend >> 3);
                }
                balanceScores(high, -500, suitMask, true, ascending, blend, blend);
            }
        } else if (followState == 2) {
            // Void in the lead suit: every card is spread ascending, so high ranks become the
            // favoured cards to play.
            balanceScores(950, -900, allMask, true, true, blend, blend);
        } else {
            int remaining = _table.countPlayedInSuit(leadSuit, this);
            // playLow needs an early trick, a lead suit not heavily played, a lead suit other than
            // 3, and no suit 3 card in the trick; then all cards spread ascending. Otherwise cards
            // up to the winning rank get 0..900 and cards above it get -1000..0, ascending only
            // when three cards are already in the trick.
            boolean playLow = _table.cardsPlayed < 7 && remaining < 9 && leadSuit != 3;
            int heartsInTrick = _table.countSuitInTrick((byte) 3);
            if (heartsInTrick > 0) {
                playLow = false;
            }
            if (playLow) {
                balanceScores(900, -600, allMask, true, true, blend, blend);
            } else {
                balanceScores(900, 0, cardMask(-1, 0, winningRank, true), true, true, blend, blend);
                balanceScores(0, -1000, cardMask(-1, winningRank, 13, true), true, _table.cardsInTrick == 3, blend, blend);
            }
        }
        for (int n = 0; n < cardCount; n++) {
            byte card;
            if ((card = cards[n]) != -1) {
                byte rank = CardDeck.displayRank(card);
                byte suit = CardDeck.suitOf(card);
                if (followState == 0) {
                    int remaining = _table.countPlayedInSuit(suit, this);
                    if (card == QUEEN_OF_SPADES) {
                        // Leading the queen is pushed hard toward -1000 unless more than 8 cards
                        // of suit 0 are out, it is our top card of suit 0, and fewer than 2 higher
                        // ones have been played. In that case it is raised with blend 450 - 15 *
                        // aggression.
                        if (remaining > 8) {
                            if (highestRankOfSuit((byte) 0, false, true) == 11 && _table.playedAbove((byte) 0, (byte) 11, this) < 2) {
                                rescaleScores(n, 1000, 450 - aggression * 15);
                                continue;
                            }
                        }
                        rescaleScores(n, -1000, blend + 1000 >> 1);
                    } else if (suit == 0 && !queenPlayed) {
                        if (!hasQueenOfSpades) {
                            if (rank > 11) {
                                rescaleScores(n, -1000, blend);
                            } else if (suitCounts[0] < 2) {
                                rescaleScores(n, 1000, blend >> 3);
                            } else if (rank < 7) {
                                rescaleScores(n, -1000, blend >> 3);
                            }
                        }
                    } else if (suitCounts[suit] <= 4) {
                        int count = suitCounts[suit];
                        int weight = (900 + rank * 10 - count * count * count * 15) * blend / 1000;
                        if (suit == 3) {
                            weight -= 40 + rank * 25;
                        }
                        rescaleScores(n, 1000, weight * 40 / (40 + _table.cardsPlayed));
                    }
                } else if (followState == 2) {
                    // Discarding while void: cards from suits under 4 are raised, more so early in
                    // the hand. Then the queen is raised, suit 3 cards are scaled against our top
                    // of that suit (a rank 6 with top 13 targets 910 * 6 / 13 = 420), and without
                    // the queen, suit 0 cards above rank 11 are raised.
                    if (suitCounts[suit] < 4) {
                        int weight = (blend << 1) / (5 + suitCounts[suit]);
                        rescaleScores(n, 950, weight * 6 / (6 + _table.cardsPlayed));
                    }
                    if (card == QUEEN_OF_SPADES) {
                        rescaleScores(n, 1000, blend + 3000 >> 2);
                    } else if (suit == 3) {
                        rescaleScores(n, (850 + rank * 10) * rank / highestRankOfSuit((byte) 3, false, true), blend);
                    } else if (!hasQueenOfSpades && suit == 0 && rank > 11) {
                        rescaleScores(n, 1000, blend + 3000 >> 2);
                    }
                } else if (suit != leadSuit) {
                    // While following, cards outside the lead suit are driven toward -1000 with
                    // blend 900.
                    rescaleScores(n, -1000, 900);
                } else {
                    if (suit == 0) {
                        // The rank-11 card of suit 0 goes up when a higher card of suit 0 is
                        // winning and down otherwise, pulled with (blend + 6600) >> 3, which is
                        // 887 for blend 500. Higher suit 0 cards are raised only when three cards
                        // are in the trick and the queen is unplayed, and lowered otherwise.
                        if (rank == 11) {
                            int target;
                            if (winningRank > 11) {
                                target = 1000;
                            } else {
                                target = -1000;
                            }
                            rescaleScores(n, target, blend + 6600 >> 3);
                        } else if (!_table.isCardPlayed(QUEEN_OF_SPADES, this) && rank > 11 && _table.cardsInTrick == 3) {
                            rescaleScores(n, 1000, blend + 850 >> 1);
                        } else if (rank > 11) {
                            rescaleScores(n, -1000, blend + 800 >> 1);
                        }
                    }
                    // If the queen is in the trick and our lowest card of the suit can stay under
                    // the winner, cards that would beat it are pushed down, harder for higher
                    // ranks.
                    if (_table.isInTrick(QUEEN_OF_SPADES) && rank > winningRank) {
                        if (highestRankOfSuit(suit, false, false) < winningRank) {
                            rescaleScores(n, -1000, (blend >> 1) + rank * 500 / 13);
                        }
                    }
                }
            }
        }
    }

    private void scoreSuitPlay(int aggression) {
        // weight controls how far each balanceScores range moves toward the requested high and
        // low, and blend controls the preliminary pull toward 0.
        int weight = 100 + aggression * 80;
        int blend = 100 + aggression * 50;
        byte[] trickCards = _table.trickCards;
        int longest = 0;
        for (byte suit = 0; suit < 4; suit++) {
            if (suitCounts[suit] > longest) {
                longest = suitCounts[suit];
            }
        }
        int suitTwoMask = cardMask(2, 0, 13, true);
        int suitTwoLow = -1000;
        if (suitCounts[2] == 1) {
            suitTwoLow = 0;
        }
        // Suits 2 and 1 are spread descending, with a top that drops 50 per card by which they are
        // shorter than our longest suit; suit 2 also loses up to 100 at random. A singleton keeps
        // its bottom at 0 instead of -1000.
        balanceScores(1000 - (longest - suitCounts[2]) * 50 - random(100), suitTwoLow, suitTwoMask, true, false, blend, weight);
        int suitOneMask = cardMask(1, 0, 13, true);
        int suitOneLow = -1000;
        if (suitCounts[1] == 1) {
            suitOneLow = 0;
        }
        balanceScores(1000 - (longest - suitCounts[1]) * 50, suitOneLow, suitOneMask, true, false, blend, weight);
        int heartMask = cardMask(3, 0, 13, true);
        int heartCount = suitCounts[3];
        // Suit 3's top shrinks with the square of its length: 4 cards at aggression 5 give 820 -
        // 16 * 12 = 628.
        int heartHigh = 820 - heartCount * heartCount * (aggression + 7);
        int heartLow = -1000;
        // When leading, each opponent void in suit 3 lowers its top by 50, and all three void at
        // aggression above 6 lowers it by 100 more.
        if (followState == 0) {
            int voidPlayers = 0;
            for (int player = 0; player < 4; player++) {
                if (player != _position && _table.isPlayerVoid((byte) 3, player, this)) {
                    heartHigh -= 50;
                    voidPlayers++;
                }
            }
            if (aggression > 6 && voidPlayers == 3) {
                heartHigh -= 100;
            }
            byte lowestHeart = highestRankOfSuit((byte) 3, false, false);
            // The right side counts higher suit 3 cards that we do not hold. Fewer of them played
            // means some are still out above our lowest; for lowest 4 with two higher held, 7
            // exist, so 5 played leaves 2 out. The suit then becomes an attractive lead, with top
            // 1000 and a raised bottom.
            if (_table.playedAbove((byte) 3, lowestHeart, this) < 13 - lowestHeart - countCardsAbove((byte) 3, lowestHeart)) {
                heartHigh = 1000;
                heartLow = aggression * 1000 / 18;
            }
        }
        balanceScores(heartHigh, heartLow, heartMask, true, false, blend, weight);
        int spadeMask = cardMask(0, 0, 13, true);
        int spadeHigh;
        // While the queen is unplayed, suit 0's top grows with length (3 cards at aggression 5
        // give 3 * 45 = 135) and by half again when our lowest card of the suit is under 11.
        // Afterwards it drops by 70 per card short of the longest suit.
        if (!_table.isCardPlayed(QUEEN_OF_SPADES, this)) {
            spadeHigh = suitCounts[0] * (10 + aggression * 7);
            if (highestRankOfSuit((byte) 0, false, false) < 11) {
                spadeHigh = spadeHigh * 3 >> 1;
            }
        } else {
            spadeHigh = 1000 - (longest - suitCounts[0]) * 70;
        }
        balanceScores(spadeHigh, -1000, spadeMask, true, false, blend, weight);
        // Leading ends here; the rest weighs whether to take the current trick.
        if (followState == 0) {
            return;
        }
        // how attractive it is to take this trick
        int takeValue = 0;
        if (followState == 1) {
            // takeValue is built only when our highest legal card beats the winner and our lowest
            // legal card is under the winning rank plus 2 per player still to play, which is +6
            // with one card in the trick.
            if (highestRankOfSuit(leadSuit, true, true) > winningRank
                    && highestRankOfSuit(leadSuit, true, false) < winningRank + (4 - _table.cardsInTrick << 1)) {
                int average = _table.averageScore() + 100 >> 1;
                // The base grows with our running total against the table average and with cards
                // played. Each player still to play adds 250 while the queen is out and they are
                // void in the lead suit (or the lead is suit 0), plus a suit 3 term. Each card
                // already played adds by how low it is, 1000 for the queen and at least 200 for
                // suit 3.
                takeValue = 100 + (180 + aggression * 5) * _table.totalScores[_position] / average + _table.cardsPlayed * 18;
                for (int player = 0; player < 4; player++) {
                    if (player != _position) {
                        byte played;
                        if ((played = trickCards[player]) < 0) {
                            boolean likelyVoid = _table.isPlayerVoid(leadSuit, player, this)
                                    | _table.suitPlayCount(player, leadSuit, this) > 2 + random(3);
                            if (!_table.isCardPlayed(QUEEN_OF_SPADES, this) && (likelyVoid || leadSuit == 0)) {
                                takeValue += 250;
                            }
                            if (leadSuit == 3 || likelyVoid) {
                                takeValue += 30;
                                int bonus;
                                if ((bonus = 160 - _table.suitPlayCount(player, (byte) 3, this) * 12) > 0) {
                                    takeValue += bonus;
                                }
                            }
                        } else {
                            takeValue += (13 - CardDeck.displayRank(played)) * 20;
                            if (played == QUEEN_OF_SPADES) {
                                takeValue += 1000;
                            }
                            if (CardDeck.suitOf(played) == 3) {
                                takeValue += 200 + random(aggression * 20 + 80);
                            }
                        }
                    }
                }
            }
        }
        // random is called only when takeValue is positive. When it reaches 100, lead-suit cards
        // up to the winning rank are spread ascending into 0..1000; otherwise all cards get a
        // weight-10 ascending spread.
        if (takeValue > 0 && random(takeValue) >= 100) {
            if (followState == 1) {
                balanceScores(1000, 0, cardMask(leadSuit, 0, winningRank, true), true, true, blend, weight);
            }
        } else {
            balanceScores(1000, -1000, cardMask(-1, 0, 13, true), true, true, blend, 10);
        }
        // For a low takeValue, holding the queen pulls the rank-11 card of suit 0 to 1000 at full
        // weight and ends the pass. Once the queen has been played, suit 3 cards are raised into
        // 333..1000.
        if (takeValue < 70 - aggression) {
            if (hasQueenOfSpades) {
                setScoresInMask(1000, cardMask(0, 11, 11, true), weight);
                return;
            }
            if (_table.isCardPlayed(QUEEN_OF_SPADES, this)) {
                balanceScores(1000, 333, cardMask(3, 0, 13, true), true, true, blend, weight);
            }
        }
    }

    // decides whether to go for all the points; sets plan to 2 when shooting
    private void decideMoonShot(int aggression, int bias) {
        // With no points left to take, plan falls back to 1 immediately.
        if (_table.pointsRemaining <= 0) {
            plan = 1;
            return;
        }
        // heartsOut is the suit 3 cards already out of play plus queenPoints once the queen has
        // left the trick. If our hand score differs, someone else holds points and plan becomes 1.
        // The only exception is a shot already under way at aggression 3 or less that passes a
        // random draw.
        int heartsOut = _table.countPlayedInSuit((byte) 3, this) - _table.countSuitInTrick((byte) 3);
        if (_table.isCardPlayed(QUEEN_OF_SPADES, this) && !_table.isInTrick(QUEEN_OF_SPADES)) {
            heartsOut += _table.queenPoints;
        }
        if (_table.handScores[_position] != heartsOut && (aggression > 3 || plan != 2 || random(100) < aggression * 10 + 60)) {
            plan = 1;
            return;
        }
        // Near the game limit, a player who is not the lowest scorer drops the shot. This check is
        // skipped only when random(100) reaches aggression + 90.
        if (random(100) < aggression + 90) {
            int lowest = 1000;
            boolean nearEnd = false;
            for (int player = 0; player < 4; player++) {
                if (_table.totalScores[player] + _table.pointsRemaining > _table.gameLimit - aggression) {
                    nearEnd = true;
                }
                if (_table.totalScores[player] < lowest) {
                    lowest = _table.totalScores[player];
                }
            }
            if (nearEnd && lowest != _table.totalScores[_position]) {
                plan = 1;
                return;
            }
        }
        // With riskLevel 5, heartsOut 4 and queenPoints 13, expected is 8 * 4 / 26 + 5 = 6.
        // handValue then grows with points already taken; a shot in progress weighs them more and
        // later cards less.
        int expected = (3 + riskLevel) * heartsOut / (13 + _table.queenPoints) + (10 - riskLevel);
        int handValue;
        if (plan != 2) {
            handValue = heartsOut * (15 + (aggression >> 1) + expected * 7 - _table.cardsPlayed);
        } else {
            handValue = heartsOut * (38 + (aggression >> 1) + expected * 3 - (_table.cardsPlayed << 1));
        }
        byte longSuit = -1;
        int longCount = -1;
        for (byte suit = 0; suit < 4; suit++) {
            // A long suit is one with more than 5 * (13 - cardsPlayed) / 7 cards, which means 10
            // or more at cardsPlayed 0. It adds 160 plus its top rank squared and 45 per extra
            // card. Holding the top unplayed card adds 80, and suit 3 adds 60.
            if (suitCounts[suit] > 5 * (13 - _table.cardsPlayed) / 7) {
                byte top = highestRankOfSuit(suit, false, true);
                handValue = handValue + (160 + top * top) + (suitCounts[suit] + _table.cardsPlayed - 10) * 45;
                if (top >= _table.highestUnplayed(suit, this)) {
                    handValue += 80;
                }
                if (suit == 3) {
                    handValue += 60;
                }
                if (aggression > 6 && suitCounts[suit] > longCount) {
                    longCount = suitCounts[suit];
                    longSuit = suit;
                }
            }
        }
        int perCard;
        // perCard is the shortfall to 1200 + 35 * aggression spread over 16 - cardsPlayed, with a
        // floor of 100. Each card above rank 8 then adds perCard * (rank + 1 + extra) / 13, so a
        // suit 3 rank 13 with perCard 100 adds 123.
        if ((perCard = (1200 + aggression * 35 - handValue) / (16 - _table.cardsPlayed)) < 100) {
            perCard = 100;
        }
        for (int n = 0; n < cardCount; n++) {
            byte rank = CardDeck.displayRank(cards[n]);
            byte suit = CardDeck.suitOf(cards[n]);
            int extra = 0;
            if (rank > 8) {
                if (suit == 3) {
                    extra += 2;
                }
                if (rank == 13 && CardDeck.suitOf(cards[n]) == 2 && _table.cardsPlayed <= 1) {
                    extra += 5;
                }
                handValue += perCard * (rank + 1 + extra) / 13;
            } else if (suit == longSuit && rank > -1) {
                // Low cards of the chosen long suit count against the shot, by (8 - rank) * 7 + 30
                // each.
                handValue -= (8 - rank) * 7 + 30;
            }
        }
        if (hasQueenOfSpades) {
            handValue += 170;
            if (_table.highestUnplayed((byte) 0, this) <= 11) {
                handValue += 50;
            }
        } else {
            handValue += countCardsAbove((byte) 0, (byte) 11) * 3 * aggression;
        }
        int highHearts;
        // Precedence makes the threshold (13 - cardsPlayed) >> 2. The bonus grows with the square
        // of the count of suit 3 cards above rank 9.
        if ((highHearts = countCardsAbove((byte) 3, (byte) 9)) >= 13 - _table.cardsPlayed >> 2) {
            handValue += (200 + highHearts * highHearts * 25 + aggression * highHearts * 50) / (8 + _table.cardsPlayed - highHearts);
        }
        // Capping aggression keeps the noise range at 50 or more.
        if (aggression > 10) {
            aggression = 10;
        }
        int noise = 250 - aggression * 20;
        int noisy;
        // The noisy value is mixed 7:1 with its share of the remaining points, rescaled by 13 / (1
        // + queenPoints), and the two forms are averaged with weights 15 and aggression before
        // bias is subtracted. Starting a shot needs more than 1000, and continuing one needs more
        // than 800.
        int remainingShare = (noisy = handValue + (random(noise) - random(noise))) * _table.pointsRemaining / (13 + _table.queenPoints);
        int blended;
        int scaled = (blended = noisy * 7 + remainingShare >> 3) * 13 / (1 + _table.queenPoints);
        int decision;
        if ((decision = (blended * 15 + scaled * aggression) / (aggression + 15) - bias) <= 1000 && (decision <= 800 || plan != 2)) {
            plan = 1;
            return;
        }
        plan = 2;
    }

    private void scoreMoonPass(int aggression) {
        // Builds pass targets for a hand going for all points, so higher scores mark cards to
        // pass.
        int blend = 300 + aggression * 50;
        for (int n = 0; n < cardCount; n++) {
            byte card;
            if ((card = cards[n]) != -1) {
                byte rank = CardDeck.displayRank(card);
                byte suit = CardDeck.suitOf(card);
                int count = suitCounts[suit];
                // lowValue runs from 1000 at rank 0 to -1000 at rank 13. The target mixes it 19:13
                // with suit shortness: a rank 3 in a 3-card suit gives (539 * 19 + 10000) / 32 =
                // 632.
                int lowValue = 1000 - (rank << 1) * 1000 / 13;
                int target = (lowValue * 19 + (13 - count) * 1000) / 32;
                if (card == QUEEN_OF_SPADES) {
                    // The queen's target is pushed far down, so 632 becomes (632 - 7000) >> 3 =
                    // -796 and the card is kept.
                    target = target - 7000 >> 3;
                }
                // Suit 3 is averaged with -1000, or above aggression 5 with 1000 - 2000 * rank² /
                // 169, which is -1000 for rank 13 and 574 for rank 6.
                if (suit == 3) {
                    int heartTarget = -1000;
                    if (aggression > 5) {
                        heartTarget = 1000 - rank * rank * 2000 / 169;
                    }
                    target = target + heartTarget >> 1;
                }
                // The top card of suit 2 is halved toward -1000, and without the queen, suit 0
                // cards above 11 are pushed down like the queen.
                if (suit == 2 && highestRankOfSuit((byte) 2, false, true) == rank) {
                    target = target - 1000 >> 1;
                }
                if (!hasQueenOfSpades && suit == 0 && rank > 11) {
                    target = target - 7000 >> 3;
                }
                // Positive targets in suits of 3 or fewer cards move an eighth of the way toward
                // 1000.
                if (suitCounts[suit] <= 3 && target > 0) {
                    target = target * 7 + 1000 >> 3;
                }
                // At low aggression the rank-11 card of suit 0 may be forced to -1000 at random.
                if (suit == 0 && rank == 11 && aggression < 4 && random(8) > aggression) {
                    target = -1000;
                }
                rescaleScores(n, target, blend);
            }
        }
    }

    private void scoreMoonPlay(int aggression) {
        int weight = 150 + aggression * 60;
        int blend = 50 + aggression * 50;
        int allMask = cardMask(-1, 0, 13, true);
        // Void while shooting: low cards are favoured, suit 3 cards are pushed into -1000..0, and
        // the rank-11 card of suit 0 is held back.
        if (followState == 2) {
            balanceScores(900, 0, allMask, true, false, blend, weight);
            balanceScores(0, -1000, cardMask(3, 0, 13, true), true, false, blend, weight);
            setScoresInMask(-1000, cardMask(0, 11, 11, true), weight + 1000 >> 1);
            return;
        }
        // Otherwise every card is spread ascending, so higher ranks are favoured before the
        // per-card adjustments below.
        balanceScores(900, 0, allMask, true, true, blend, weight);
        for (int n = 0; n < cardCount; n++) {
            byte card;
            if ((card = cards[n]) != -1) {
                byte rank = CardDeck.displayRank(card);
                byte suit = CardDeck.suitOf(card);
                // outstanding counts higher cards of the suit that are neither held nor played, so
                // 0 means this card is the top one left. Rank 10 with one higher card held and one
                // played gives 13 - 10 - 2 = 1.
                int outstanding = 13 - rank - (countCardsAbove(suit, rank) + _table.playedAbove(suit, rank, this));
                if (followState == 0) {
                    // The queen is led only once nothing above it is out. Otherwise it is pushed
                    // down harder as outstanding, our points and suit 0 cards played rise:
                    // aggression 6, outstanding 1, hand score 10 and 10 cards played give 160.
                    if (card == QUEEN_OF_SPADES) {
                        if (outstanding == 0) {
                            rescaleScores(n, 1000, weight);
                        } else {
                            rescaleScores(n, -1000,
                                    (70 + aggression * 15 * outstanding) * (_table.handScores[_position] + 10) / 20
                                    * (_table.countPlayedInSuit((byte) 0, this) + 10) / 20);
                        }
                    } else if (suit == 0 && rank > 11 && !hasQueenOfSpades) {
                        // Without the queen, suit 0 cards above 11 are held back, less so as more
                        // cards are played.
                        rescaleScores(n, -1000,
                                (20 + aggression * 25) * (_table.handScores[_position] + 10) / 20
                                * (_table.countPlayedInSuit((byte) 0, this) + 10) / 20
                                * (18 - _table.cardsPlayed) / 18);
                    } else if (outstanding > 0) {
                        rescaleScores(n, -1000, 30 + outstanding * 20);
                    }
                } else if (followState == 1) {
                    // Following starts from the current score, so cases that match no branch keep
                    // it.
                    int target = scores[n];
                    // With no points in the trick, holding the queen favours suit 0 cards when we
                    // are last under a winner below 11, or when nothing above is out. Cards that
                    // beat the winner in the lead suit target rank * 1000 / 52, plus 750 if we are
                    // not last and higher cards are out, or 1000 minus that otherwise. Other cards
                    // favour low ranks.
                    if (_table.countSuitInTrick((byte) 3) <= 0 && !_table.isInTrick(QUEEN_OF_SPADES)) {
                        if (suit == 0 && hasQueenOfSpades) {
                            if (_table.cardsInTrick == 3 && winningRank < 11) {
                                target = 1000;
                            } else if (outstanding == 0) {
                                target = 1000;
                            } else {
                                target = 1000 - outstanding * 200 - _table.handScores[_position] * 15
                                        - _table.countPlayedInSuit((byte) 0, this) * 15;
                            }
                        } else if (rank > winningRank && suit == leadSuit) {
                            target = rank * 1000 / 52;
                            if (_table.cardsInTrick != 3 && outstanding != 0) {
                                target += 750;
                            } else {
                                target = 1000 - target;
                            }
                        } else {
                            target = 1000 - rank * 1000 / 13;
                        }
                    } else if (suit == leadSuit && rank > winningRank) {
                        // With points in the trick, cards that beat the winner in the lead suit
                        // target 500 plus up to 500 by rank.
                        target = 500 + rank * 500 / 13;
                    }
                    rescaleScores(n, target, weight);
                }
            }
        }
    }

    private void scoreSafePass(int aggression) {
        // Two spreads of suit 3 with random weights, the whole suit and then ranks up to 10; blend
        // 0 becomes 1 in rescaleScores, so the pull toward 0 is minimal. The second weight is
        // drawn below the first plus 15 per aggression step.
        int firstBlend = random(50 + aggression * 20);
        balanceScores(1000, -1000, cardMask(3, 0, 13, true), true, true, 0, firstBlend);
        int secondBlend = random(firstBlend + aggression * 15);
        balanceScores(900, -1000, cardMask(3, 0, 10, true), true, true, 0, secondBlend);
        for (int n = 0; n < cardCount; n++) {
            byte rank = CardDeck.displayRank(cards[n]);
            byte suit;
            if ((suit = CardDeck.suitOf(cards[n])) == 3) {
                // The top suit 3 card is pulled toward -1000 by a random amount, so it tends to be
                // kept.
                if (rank == highestRankOfSuit((byte) 3, false, true)) {
                    rescaleScores(n, -1000, 100 + aggression * 30 + random(300));
                }
            }
            if (suit == 0 && rank > 11) {
                // Suit 0 cards above 11 are kept with a random weight: base 5, 13 when holding
                // more than 3 of the suit, halved (to 6 or 2) when also holding the queen.
                int weight = 5;
                if (suitCounts[0] > 3) {
                    weight += 8;
                }
                if (hasQueenOfSpades) {
                    weight >>= 1;
                }
                if (weight > 0) {
                    rescaleScores(n, -1000, random(weight * aggression));
                }
            }
        }
    }

    // tries to stop another player who has taken all the points so far
    private void scoreBlockMoon(int aggression) {
        int scorelessPlayers = 0;
        int topScore = 0;
        int topPlayer = -1;
        // The pass acts only when this player and at least two others are scoreless, that is, when
        // at most one player holds points.
        if (_table.handScores[_position] > 0) {
            return;
        }
        for (int player = 0; player < 4; player++) {
            if (_table.handScores[player] == 0) {
                scorelessPlayers++;
            } else if (_table.handScores[player] > topScore) {
                topScore = _table.handScores[player];
                topPlayer = player;
            }
        }
        if (scorelessPlayers < 3) {
            return;
        }
        // The weight is partly random; every card is first pulled lightly toward -1000 so the
        // targeted suits stand out.
        int weight = 100 + aggression * 15 + random(200 + aggression * 30);
        setScoresInMask(-1000, cardMask(-1, 0, 13, true), weight >> 2);
        int heartMask = cardMask(3, 0, 13, true);
        heartPlay: {
            // The suit 3 plans run only when the leader's score is 8..12 or above 17.
            if (topScore > 7 && topScore < 13 || topScore > 17) {
                // Following suit 3 with every heart below the leader's winning card spreads suit 3
                // descending into 0..1000, so low ones are favoured.
                if (followState == 1 && leadSuit == 3) {
                    if (highestRankOfSuit((byte) 3, false, true) < winningRank && topPlayer == winningPlayer) {
                        balanceScores(1000, 0, heartMask, true, false, 0, weight);
                        break heartPlay;
                    }
                }
                // Void on a lead other than suit 3: if the leader has played and is not winning,
                // suit 3 cards are raised into 500..1000. Otherwise they are pushed down to
                // -1000..-666. Any other case raises them ascending into 0..1000.
                if (followState == 2 && leadSuit != 3) {
                    if (topPlayer != winningPlayer && _table.trickCards[topPlayer] != -1) {
                        balanceScores(1000, 500, heartMask, true, true, weight, weight);
                    } else {
                        balanceScores(-666, -1000, heartMask, true, false, weight, weight);
                    }
                } else {
                    balanceScores(1000, 0, heartMask, true, true, weight, weight);
                }
            }
        }
        // On a suit 0 lead won above 11 by the leader, or when nobody has points, the rank-11 card
        // of suit 0 is held back.
        if (leadSuit == 0 && (topPlayer == winningPlayer || scorelessPlayers == 4) && winningRank > 11 && hasQueenOfSpades) {
            setScoresInMask(-1000, cardMask(0, 11, 11, true), weight);
        }
        for (int n = 0; n < cardCount; n++) {
            byte card;
            if ((card = cards[n]) != -1) {
                byte rank = CardDeck.displayRank(card);
                byte suit = CardDeck.suitOf(card);
                // Cards that beat the winner get a boost, but on a suit 3 lead only when the card
                // is the highest unplayed of that suit. The blend is topScore * (weight * boost /
                // 1000) / 20; weight 300, boost 680 and topScore 10 give 102, reduced further when
                // queenPoints exceed 13.
                if (topScore > 7 && topScore < 13 || topScore > 17) {
                    int boost = 0;
                    if (rank > winningRank && suit == leadSuit) {
                        if (leadSuit == 3 && (topPlayer == winningPlayer || _table.trickCards[topPlayer] == -1)) {
                            if (rank == _table.highestUnplayed((byte) 3, this)) {
                                boost = 200 + aggression * 60;
                            }
                        } else if (leadSuit != 3 && leadSuit != 0) {
                            boost = 200 + aggression * 60;
                        }
                    }
                    if (boost > 0) {
                        int blend = topScore * (weight * boost / 1000) / 20;
                        if (_table.queenPoints > 13) {
                            blend = blend * 23 / (10 + _table.queenPoints);
                        }
                        rescaleScores(n, 1000, blend);
                    }
                }
            }
        }
    }

    private void scoreDuck(int aggression) {
        int weight = 150 + aggression * 80;
        // Looks at the currently favoured card; nothing changes if it is the queen or if we are
        // leading.
        int best = pickBestCard(false, true, (byte) 3);
        byte card = cards[best];
        byte rank = CardDeck.displayRank(card);
        byte suit = CardDeck.suitOf(card);
        if (card == QUEEN_OF_SPADES) {
            return;
        }
        if (followState == 0) {
            return;
        }
        // limit is the highest rank to favour in that card's suit. Following above the winner it
        // is 13, or 10 on a suit 0 lead while the queen is out, or just under the winner on a suit
        // 3 lead. Following below the winner it is just under the winning rank. When void it is
        // our top rank of that suit.
        int limit;
        if (followState == 1) {
            if (rank > winningRank) {
                limit = 13;
                if (leadSuit == 0 && !_table.isCardPlayed(QUEEN_OF_SPADES, this)) {
                    limit = 10;
                }
                if (leadSuit == 3) {
                    limit = winningRank - 1;
                }
            } else {
                limit = winningRank - 1;
            }
        } else {
            limit = highestRankOfSuit(suit, false, true);
        }
        if (limit > -1) {
            setScoresInMask(-1000, cardMask(-1, 0, 13, true), weight >> 1);
            int suitMask = cardMask(suit, 0, limit, true);
            // The top of 14000 / (limit + 1) exceeds 1000 for every limit below 13, and
            // rescaleScores clamps the result. A limit of -1 skips the whole step.
            balanceScores(14000 / (limit + 1), 0, suitMask, true, true, 0, weight);
        }
    }

    private void scoreFlushQueen(int aggression) {
        int weight = 150 + aggression * 80;
        int best = pickBestCard(false, true, (byte) 3);
        byte card = cards[best];
        byte rank = CardDeck.displayRank(card);
        byte suit = CardDeck.suitOf(card);
        // The engine hint at 4 + seat, compared below with the next seat.
        int passTarget = _table.getHint(4 + _position);
        // On a suit 0 lead with the queen out, our top suit 0 card is played when it is above 11,
        // above the favoured card, and the favoured card is not rank 11. It also needs one of two
        // signals from the engine's pass records. The non-short-circuit | evaluates both sides.
        if (leadSuit == 0 && !_table.isCardPlayed(QUEEN_OF_SPADES, this)) {
            byte topSpade;
            if ((topSpade = highestRankOfSuit((byte) 0, false, true)) > 11 && topSpade > rank && rank != 11
                    && (rank >= 11 || !hasQueenOfSpades)) {
                boolean queenHolderPlayed = _table.passRecipientHasPlayed(QUEEN_OF_SPADES, _position, this);
                int next;
                if ((next = _position + 1) == 4) {
                    next = 0;
                }
                if (queenHolderPlayed | (_table.cardsInTrick == 2 && passTarget == next
                        && !_table.wasPassedBy(QUEEN_OF_SPADES, _position, this))) {
                    setScoresInMask(-1000, cardMask(-1, 0, 13, true), weight >> 2);
                    setScoresInMask(1000, cardMask(0, topSpade, topSpade, true), weight);
                    return;
                }
            }
        } else if (_table.cardsInTrick == 0 || suit != _table.getLeadSuit()) {
            int voidValue = 0;
            for (int player = 0; player < 4; player++) {
                if (player != _position && _table.isPlayerVoid(suit, player, this)) {
                    voidValue += 190 + (voidValue >> 1) - _table.cardsPlayed * 3;
                }
            }
            if (voidValue > 0) {
                byte switchSuit = -1;
                int bestValue = 0;
                // The replacement suit excludes the favoured suit and suit 3. It scores -4 per
                // held card and 220 per opponent not known void while we hold it, and the best
                // positive value wins.
                for (byte other = 0; other < 4; other++) {
                    if (other != suit && other != 3) {
                        int value = -suitCounts[other] << 2;
                        for (int player = 0; player < 4; player++) {
                            if (player != _position && !_table.isPlayerVoid(other, player, this) && suitCounts[other] > 0) {
                                value += 220;
                            }
                        }
                        if (value > bestValue) {
                            bestValue = value;
                            switchSuit = other;
                        }
                    }
                }
                if (switchSuit != -1) {
                    int blend;
                    // The blend is soft-capped: anything above 800 keeps only a sixteenth of the
                    // excess, so 1120 becomes 820.
                    if ((blend = (voidValue + bestValue) * weight / 1700) > 800) {
                        blend = 800 + ((blend - 800) >> 4);
                    }
                    setScoresInMask(-1000, cardMask(suit, 0, 13, true), blend);
                    setScoresInMask(1000, cardMask(switchSuit, 0, 13, true), blend);
                }
            }
        }
    }

    private void scoreKnownCards(int aggression) {
        int weight = 150 + aggression * 80;
        // Up to six rounds: while the favourite would beat the winner in the lead suit after the
        // third card, the base penalty of 80 is divided by (count + 1) for each other suit holding
        // cards two or more below its top unplayed card. If more than 20 remains, the favourite is
        // lowered and the next favourite is checked.
        int best = pickBestCard(false, true, (byte) 3);
        byte card = cards[best];
        byte rank = CardDeck.displayRank(card);
        byte suit = CardDeck.suitOf(card);
        int tries = 0;
        boolean lowered;
        do {
            lowered = false;
            if (_table.cardsPlayed > 3 && suit == leadSuit && rank > winningRank) {
                int penalty = 80;
                for (byte other = 0; other < 4; other++) {
                    byte threshold = (byte) (_table.highestUnplayed(other, this) - 2);
                    int lowCards = 0;
                    for (byte n = 0; n < cardCount; n++) {
                        if (cards[n] != -1 && CardDeck.suitOf(cards[n]) == other && CardDeck.displayRank(cards[n]) < threshold) {
                            lowCards++;
                        }
                    }
                    if (lowCards > 0 && other != suit) {
                        penalty /= lowCards + 1;
                    }
                }
                if (penalty > 20) {
                    rescaleScores(best, -1000, penalty * weight / 1000);
                    lowered = true;
                }
            }
            best = pickBestCard(false, true, (byte) 3);
            byte next = cards[best];
            rank = CardDeck.displayRank(next);
            suit = CardDeck.suitOf(next);
        } while (tries++ < 5 && lowered);
        // A favoured singleton late in the hand is lowered when other suits still have more than
        // one card; the penalty grows by 15 per card in those suits.
        if (_table.cardsPlayed > 6 && suitCounts[suit] == 1) {
            int penalty = 50;
            boolean otherSuits = false;
            for (byte other = 0; other < 4; other++) {
                if (suitCounts[other] > 1) {
                    otherSuits = true;
                    penalty += suitCounts[other] * 15;
                }
            }
            if (otherSuits) {
                rescaleScores(best, -1000, penalty / (rank + 8) * weight / 1000);
            }
        }
        // When leading, each other player's pass hint and signals shape suit preferences. A base
        // of -90 raises a suit slightly. Cards that player passed to us in the suit add a doubling
        // amount, and signals from countPlayerSignals add 330 each. Positive totals lower the suit
        // and negative totals raise it.
        if (_table.cardsInTrick == 0) {
            for (int player = 0; player < 4; player++) {
                if (player != _position) {
                    int target = _table.getHint(player + 4);
                    for (byte other = 0; other < 4; other++) {
                        int value = -90;
                        if (_position == target) {
                            int passed = 0;
                            for (int slot = 0; slot < 3; slot++) {
                                if (CardDeck.suitOf(_table.passedCards[player][slot]) == other) {
                                    passed += passed + 40 + (13 - CardDeck.displayRank(_table.passedCards[player][slot])) * 110;
                                }
                            }
                            value = passed - 90;
                        }
                        int positive = 0;
                        if (value > 0) {
                            positive = value;
                        }
                        int signals;
                        if ((signals = _table.countPlayerSignals(player, other, (byte) 7, this)) > 0) {
                            value += 100 + signals * 330 + (positive >> 2);
                        }
                        // The blend shrinks as the hand goes on: -90 at cardsPlayed 0 and weight
                        // 400 gives -11 * 400 / 1000 = -4, a raise of 4 per mille.
                        int blend = value / (8 + _table.cardsPlayed) * weight / 1000;
                        for (int n = 0; n < 13; n++) {
                            if (CardDeck.suitOf(cards[n]) == other) {
                                if (blend > 0) {
                                    rescaleScores(n, -1000, blend);
                                } else {
                                    rescaleScores(n, 1000, -blend);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void scoreSpadeLead(int aggression) {
        // Acts only when leading.
        if (followState != 0) {
            return;
        }
        int weight = 50 + aggression * 90;
        boolean queenHeld = hasQueenOfSpades && suitCounts[0] > 2;
        // A flush of suit 0 is tried when we hold the queen with more than 2 cards of the suit, or
        // more than 3 to 4 cards of it. The queen must still be out and fewer than 7 suit 0 cards
        // below 11 played. Our lowest card of the suit must also be under 8. The non-short-circuit
        // operators call every engine check.
        boolean flush = (queenHeld | suitCounts[0] > 3 + random(2)) & !_table.isCardPlayed(QUEEN_OF_SPADES, this)
                & _table.countPlayedBelow((byte) 0, (byte) 11, this) < 7;
        boolean lowSpade = highestRankOfSuit((byte) 0, false, false) < 8;
        if (flush & lowSpade) {
            setScoresInMask(-1000, cardMask(-1, 0, 13, true), weight >> 2);
            // Suit 0 cards up to rank 10 are spread into 0..1000. The spread is ascending only
            // early in the hand, with more than 4 cards of the suit and trump unbroken.
            balanceScores(1000, 0, cardMask(0, 0, 10, true), true,
                    _table.cardsPlayed < 3 && suitCounts[0] > 4 && !_table.trumpBroken, weight >> 1, weight);
            return;
        }
        boolean heartsBroken = _table.trumpBroken;
        byte lowestHeart = highestRankOfSuit((byte) 3, false, false);
        // Once trump is broken, if some higher suit 3 cards are still out above our lowest and we
        // already have points, suit 3 up to rank 12 is favoured as a lead, low ranks first.
        if (heartsBroken & _table.playedAbove((byte) 3, lowestHeart, this) < 13 - lowestHeart & _table.handScores[_position] > 0) {
            setScoresInMask(-1000, cardMask(-1, 0, 13, true), weight >> 2);
            balanceScores(1000, 0, cardMask(3, 0, 12, true), true, false, weight, weight);
        }
    }

    private void computeSeats() {
        // Seats wrap modulo 4: seat 3 gets partner 1, next 0 and previous 2.
        partner = _position + 2;
        if (partner >= 4) {
            partner -= 4;
        }
        nextPlayer = _position + 1;
        if (nextPlayer >= 4) {
            nextPlayer -= 4;
        }
        previousPlayer = _position - 1;
        if (previousPlayer < 0) {
            previousPlayer += 4;
        }
    }

    public final int chooseSpadesCard() {
        refreshScores(strength);
        analyzeTrick();
        computeSeats();
        // Differences between tricks taken and bids, recomputed for every card choice so the
        // scoring passes see the current trick counts.
        ownSurplus = _table.handScores[_position] - _table.bids[_position];
        teamSurplus = _table.handScores[_position] + _table.handScores[partner] - (_table.bids[_position] + _table.bids[partner]);
        opponentSurplus = _table.handScores[nextPlayer] + _table.handScores[previousPlayer]
                - (_table.bids[nextPlayer] + _table.bids[previousPlayer]);
        bidNil = _table.bids[_position] == 0;
        // plan is reset here, so each scoring chain sets it afresh, starting with scoreTakeOrDuck.
        plan = 0;
        switch (level) {
            case 1:
                scoreTakeOrDuck(3 + strength / 5);
                scoreNilSupport(2);
                scorePartnerWinning(7);
                break;
            case 2:
                scoreTakeOrDuck(4 + strength / 5);
                scoreNilSupport(5);
                adjustScores(40);
                break;
            case 3:
                scoreTakeOrDuck(4 + strength / 4);
                scoreOvertricks(3, false);
                scoreNilSupport(8 + strength / 5);
                scoreSetOpponents(9);
                adjustScores(60);
                break;
            case 4:
                scoreTakeOrDuck(5 + strength / 5);
                if (random(20) < 7) {
                    scoreSpadeControl(0);
                }
                scoreVoids(2);
                scoreAvoidBags(5 + strength / 4);
                scoreNilAttack(3);
                break;
            case 5:
                scoreTakeOrDuck(3 + strength / 5);
                scoreVoids(7);
                scoreTrickCount(1);
                adjustScores(30);
                scoreAvoidBags(8 + strength / 7);
                scoreNilAttack(7);
                break;
            case 6:
                scoreTakeOrDuck(9 + strength / 6);
                if (_table.totalScores[_position] < _table.totalScores[nextPlayer] - 80) {
                    scoreSpadeControl(2);
                }
                scoreOvertricks(5, false);
                scoreSetOpponents(10);
                scoreNilSupport(7 + strength / 5);
                scoreNilAttack(8);
                break;
            case 7:
                scoreTakeOrDuck(9 + strength / 7);
                scoreNilSupport(7);
                scoreNilAttack(5);
                scorePartnerWinning(5);
                scoreOvertricks(4, false);
                break;
            case 8:
                scoreTakeOrDuck(8 + strength / 7);
                scoreNilSupport(5);
                scoreNilAttack(3);
                scorePartnerWinning(7);
                scoreTrickCount(2 + strength / 5);
                break;
            case 9:
                scoreTakeOrDuck(8 + strength / 5);
                scoreVoids(7);
                scoreOvertricks(6 + strength / 6, false);
                scorePartnerWinning(5);
                scoreAvoidBags(9 - strength / 7);
                scoreNilAttack(9);
                scoreNilSupport(10);
                break;
            case 10:
                scoreTakeOrDuck(6);
                scoreOvertricks(7, false);
                scoreAvoidBags(9);
                scoreNilAttack(6);
                scoreNilSupport(1);
                scorePartnerWinning(5);
                scoreTrickCount(3 + strength / 5);
                scoreSpadeControl(10);
                break;
            case 11:
                scoreTakeOrDuck(8);
                adjustScores(30);
                scorePartnerWinning(7 + strength / 8);
                scoreVoids(7);
                scoreAvoidBags(7);
                scoreOvertricks(8, false);
                scoreNilAttack(9);
                scoreNilSupport(8);
                scoreSetOpponents(3);
                scoreTrickCount(7 + strength / 8);
                break;
            case 12:
                scoreTakeOrDuck(10);
                scorePartnerWinning(9);
                scoreVoids(10);
                scoreAvoidBags(8);
                scoreOvertricks(10, false);
                scoreNilAttack(7);
                scoreNilSupport(10);
                scoreSpadeControl(3 + strength / 5);
                scoreSetOpponents(7);
                scoreTrickCount(9 + strength / 8);
                break;
            default:
                break;
        }
        // Suit 0 is the restricted suit until _table.trumpBroken is set.
        return pickBestCard(true, true, (byte) 0);
    }

    public final int chooseBid() {
        // scores[0] holds the bid estimate times 100 through the whole chain, and planFlags is
        // cleared here so the flags set by scoreSetOpponents last one hand.
        scores[0] = 0;
        planFlags = 0;
        CardDeck.countSuits(cards, 13, rankCounts, suitCounts);
        computeSeats();
        switch (level) {
            case 1:
                estimateTricks(0 + strength / 4);
                scaleBid(30);
                scores[0] = adjustByRandom(scores[0], 130);
                boostLowBid(5);
                considerNil(1);
                adjustBidForTable(5 + strength / 4);
                break;
            case 2:
                estimateTricks(4 + strength / 4);
                scaleBid(-25);
                scores[0] = adjustByRandom(scores[0], 50);
                boostLowBid(4);
                break;
            case 3:
                estimateTricks(3 + strength / 4);
                scaleBid(50);
                scores[0] = adjustByRandom(scores[0], 25);
                considerNil(7);
                break;
            case 4:
                estimateTricks(6 + strength / 4);
                scaleBid(-45);
                scores[0] = adjustByRandom(scores[0], 20);
                boostLowBid(9);
                break;
            case 5:
                estimateTricks(5 + strength / 4);
                scaleBid(-80);
                adjustBidForTable(6 + strength / 4);
                boostLowBid(9);
                scores[0] = adjustByRandom(scores[0], 40);
                break;
            case 6:
                estimateTricks(6 + strength / 4);
                boostLowBid(9);
                scaleBid(8);
                scores[0] = adjustByRandom(scores[0], 15);
                adjustBidForOpponents(8 + strength / 4);
                adjustBidForLength(3);
                considerNil(6);
                break;
            case 7:
                estimateTricks(9 + strength / 9);
                scores[0] = adjustByRandom(scores[0], 30);
                boostLowBid(8);
                adjustBidForTable(6 + strength / 4);
                considerNil(5);
                break;
            case 8:
                estimateTricks(7 + strength / 9);
                boostLowBid(8);
                adjustBidForTable(7 + strength / 4);
                scores[0] = adjustByRandom(scores[0], 80);
                considerNil(5);
                break;
            case 9:
                estimateTricks(9 + strength / 9);
                scores[0] = adjustByRandom(scores[0], 10);
                scaleBid(10);
                boostLowBid(10);
                adjustBidForTable(9);
                adjustBidForLength(4 + strength / 4);
                considerNil(9);
                break;
            case 10:
                estimateTricks(8 + strength / 9);
                boostLowBid(10);
                considerNil(3);
                scores[0] = adjustByRandom(scores[0], 25);
                scaleBid(-25);
                adjustBidForLength(2 + strength / 8);
                adjustBidForTable(9);
                break;
            case 11:
                estimateTricks(10);
                scaleBid(-10);
                scores[0] = adjustByRandom(scores[0], 15);
                adjustBidForOpponents(3);
                adjustBidForLength(7);
                considerNil(6 + strength / 8);
                adjustBidForTable(9 + strength / 8);
                break;
            case 12:
                estimateTricks(9 + strength / 8);
                boostLowBid(3);
                adjustBidForTable(9 + strength / 8);
                adjustBidForOpponents(9);
                adjustBidForLength(10);
                scaleBid(18);
                considerNil(10);
                break;
            default:
                break;
        }
        int bid;
        // Integer division truncates, so an estimate of 1290 bids 12; bids are capped at 13.
        if ((bid = scores[0] / 100) > 13) {
            bid = 13;
        }
        return bid;
    }

    private void scoreAllThenSpades(int blend, int high, int spadeHigh) {
        // Spreads all cards descending into 0..high, then pushes suit 0 into -1000..spadeHigh, so
        // low non-trump cards are favoured. A spadeHigh near high, such as 990, barely holds suit
        // 0 back.
        balanceScores(high, 0, cardMask(-1, 0, 13, true), true, false, blend, blend);
        balanceScores(spadeHigh, -1000, cardMask(0, 0, 13, true), true, false, blend, blend);
    }

    // plan 1 = try to take the trick, plan 2 = duck it
    private void scoreTakeOrDuck(int aggression) {
        int blend = 200 + aggression * 70;
        // A weight-10 spread toward -900..-1000 that only nudges scores before the main decision.
        balanceScores(-900, -1000, cardMask(-1, 0, 13, true), true, true, 0, 10);
        boolean takeTricks = !bidNil;
        int duckChance = 5;
        if (teamSurplus >= 0) {
            // When the team has made its bid, ducking starts at 30 plus 4 per bag, so 127 points
            // give 30 + 28 = 58.
            duckChance = 30 + (_table.totalScores[_position] % 10 << 2);
        }
        int surplus = ownSurplus;
        // Each surplus trick of our own moves duckChance toward 90 by step / (step + 100). With
        // cardsPlayed 4 and aggression 5, step is 6, and 58 becomes (5800 + 540) / 106 = 59. Team
        // surplus then moves it toward 95 with a step that grows each round.
        int step = (16 - _table.cardsPlayed) * (aggression + 10) / 30;
        for (; surplus > 0; surplus--) {
            duckChance = (duckChance * 100 + step * 90) / (step + 100);
        }
        int teamLeft = teamSurplus;
        int teamStep = 20;
        for (; teamLeft > 0; teamLeft--) {
            teamStep += aggression;
            duckChance = (duckChance * 100 + teamStep * 95) / (teamStep + 100);
        }
        if (random(100) < duckChance) {
            takeTricks = false;
        }
        int targetSuit = -1;
        if (takeTricks && followState != 0) {
            byte topSpade = highestRankOfSuit((byte) 0, false, true);
            if (followState == 2) {
                // Void in the lead suit: we duck with probability (aggression + 40) / 50 if a
                // trump already wins at or above our top trump, we hold no trumps, our top trump
                // is 4 or lower, or random(10) reaches aggression. Otherwise we target suit 0.
                if (winningSuit == 0 && winningRank >= topSpade || suitCounts[0] <= 0 || topSpade <= 4 || random(10) >= aggression) {
                    if (random(50) < aggression + 40) {
                        takeTricks = false;
                    }
                } else {
                    targetSuit = 0;
                }
            }
            if (followState == 1) {
                byte topLead = highestRankOfSuit(leadSuit, false, true);
                // Following: we duck when the winner is above our top card of the lead suit, or
                // when a trump wins a non-trump lead, each on a draw below aggression + 90.
                if (winningRank > topLead && random(100) < aggression + 90) {
                    takeTricks = false;
                }
                if (winningSuit == 0 && leadSuit != 0 && random(100) < aggression + 90) {
                    takeTricks = false;
                }
            }
        }
        int mask = cardMask(targetSuit, 0, 13, true);
        if (takeTricks) {
            // Taking spreads the target suit (all cards, or only suit 0 when void) ascending, so
            // high ranks are favoured. Ducking favours low non-trump cards instead.
            balanceScores(900, -900, mask, true, true, blend, blend);
            plan = 1;
            return;
        }
        scoreAllThenSpades(blend, 900, -1);
        plan = 2;
    }

    // estimated tricks times 100 into scores[0]
    private void estimateTricks(int aggression) {
        if (aggression > 10) {
            aggression = 10;
        }
        if (aggression < 0) {
            aggression = 0;
        }
        // The total starts near 105 minus a random amount that grows as aggression falls.
        int total = 105 - random(20 + (10 - aggression) * 7);
        for (int n = 0; n < 13; n++) {
            byte suit = CardDeck.suitOf(cards[n]);
            byte rank = CardDeck.displayRank(cards[n]);
            // Value grows with rank squared plus a bonus above rank 8. A non-trump rank 13 reaches
            // 116, then (116 + 120) >> 1 = 118, and contributes (118 + 100) >> 1 = 109, about 1.1
            // tricks. A rank 5 contributes 1.
            int value = rank * rank / 5;
            if (rank > 8) {
                value += 23 + (rank - 8) * 12;
            }
            if (rank == 13) {
                value = value + 120 >> 1;
            }
            if (rank == 12) {
                int kingBase = 106;
                if (highestRankOfSuit(suit, false, true) == 13) {
                    kingBase = 106 + (aggression + 1);
                }
                value = value * 3 + kingBase - (aggression >> 1) >> 2;
            }
            // Suit 0 cards are averaged with 116 + aggression / 2, so even a rank 2 trump scores
            // 59 and contributes 11.
            if (suit == 0) {
                value = value + 116 + (aggression >> 1) >> 1;
            }
            int contribution;
            if (value > 100) {
                contribution = value + 100 >> 1;
            } else {
                contribution = value / 5;
            }
            total += contribution;
        }
        scores[0] = total;
    }

    private void boostLowBid(int aggression) {
        // Estimates under 101 gain a random amount below 101 - estimate + 2 * aggression.
        if (scores[0] < 101) {
            int range = 101 - scores[0] + (aggression << 1);
            scores[0] += random(range);
        }
    }

    private void scaleBid(int factor) {
        if (factor > 0) {
            // A positive factor is a weighted average of the estimate and 1300 with weight factor
            // per mille: 400 with factor 50 gives 442. A negative factor works only above 100 and
            // moves the estimate away from 100: 400 with factor -25 gives 407.
            scores[0] = (1000 * scores[0] + factor * 1300) / (factor + 1000);
            return;
        }
        if (scores[0] > 100) {
            scores[0] = (1000 * scores[0] + factor * 100) / (factor + 1000);
        }
    }

    private void adjustBidForTable(int aggression) {
        int weight = 15 + aggression * 3;
        // First pulls the estimate toward 330 by 15 + 3 * aggression per mille.
        scores[0] = (scores[0] * (1000 - weight) + weight * 330) / 1000;
        if (_table.bids[partner] > -999) {
            if (_table.bids[partner] > 4) {
                // A partner bid above 4 cuts the estimate by a share that grows with each extra
                // trick; a partner bid under 2 raises it. A bid of -999 means not yet bid and is
                // skipped.
                scores[0] -= (_table.bids[partner] - 4) * (12 + random(12 - aggression)) * scores[0] / 200;
            } else if (_table.bids[partner] < 2) {
                scores[0] += 10 + random(15 - aggression) + aggression;
            }
        }
        int bidTotal = 0;
        int bidders = 0;
        // Each other player bidding above 5 lowers the estimate. Players who have not bid count as
        // 2 tricks toward the table total, except this seat.
        for (int player = 0; player < 4; player++) {
            if (player != _position && _table.bids[player] > 5) {
                scores[0] -= 20 + (10 - aggression) * 3;
            }
            if (_table.bids[player] > -999) {
                bidTotal += _table.bids[player];
                bidders++;
            } else if (_position != player) {
                bidTotal += 2;
            }
        }
        if (bidders == 0) {
            scores[0] -= aggression;
            return;
        }
        if (bidders == 3) {
            // With three bids known and a table total under 10, the estimate is scaled once per
            // missing trick. Total 9 with aggression 9 turns 300 into 300 * 109 / 101 = 323. A
            // total above 10 scales down once per excess trick.
            for (int total = bidTotal + scores[0] / 100; total < 10; total++) {
                scores[0] = scores[0] * (117 - total + (10 - aggression)) / (110 - aggression);
            }
        }
        for (int total = bidTotal + scores[0] / 100; total > 10; total--) {
            scores[0] = scores[0] * (96 - (total >> 1) + (10 - aggression)) / (110 - aggression);
        }
    }

    private void adjustBidForOpponents(int aggression) {
        int opponentBids;
        // Opponent bids above 5 add (excess * (aggression + 4)) >> 1 to the estimate.
        if ((opponentBids = _table.bids[nextPlayer] + _table.bids[previousPlayer]) > 5) {
            scores[0] += (opponentBids - 5) * (aggression + 4) >> 1;
        }
    }

    private void adjustBidForLength(int aggression) {
        // More than 3 cards of suit 0 add per extra card, and each suit with fewer than 2 cards
        // then adds (aggression + 3) / (count + 2).
        if (suitCounts[0] > 3) {
            scores[0] += (suitCounts[0] - 3) * (aggression + 8);
            for (byte suit = 0; suit < 4; suit++) {
                if (suitCounts[suit] < 2) {
                    scores[0] += (aggression + 3) / (suitCounts[suit] + 2);
                }
            }
        }
        for (int n = 0; n < 13; n++) {
            byte suit = CardDeck.suitOf(cards[n]);
            byte rank = CardDeck.displayRank(cards[n]);
            // A card with every higher rank of its suit in our hand counts as a sure winner,
            // adding more for lower such ranks.
            if (countCardsAbove(suit, rank) == 13 - rank) {
                scores[0] += ((13 - rank) * 6 >> 3) * (aggression + 3) / 12;
            }
        }
        // Lowers the estimate until our tricks plus the partner's bid total 10 or fewer; an unbid
        // partner (-999) never triggers the loop.
        while (scores[0] / 100 + _table.bids[partner] > 10) {
            scores[0] -= 20 + (scores[0] >> 4);
        }
    }

    private void considerNil(int aggression) {
        // Only estimates of 3 tricks or fewer are considered for a zero bid.
        if (scores[0] > 300) {
            return;
        }
        int rankTotal = 0;
        // If the partner already bid 0, this seat raises its estimate instead. For 200 at
        // aggression 6, the extra is (50 + 20) * 5 / 9 = 38, added after boostLowBid.
        if (_table.bids[partner] == 0) {
            boostLowBid(10);
            int extra;
            if ((extra = (400 - scores[0]) / 4) < 0) {
                extra = 0;
            }
            scores[0] += (extra + 20) * 5 / (15 - aggression);
            return;
        }
        for (int n = 0; n < 13; n++) {
            byte suit = CardDeck.suitOf(cards[n]);
            byte rank;
            // Holding rank 13 of suit 0 rules out a zero bid, and each card of rank 12 or more may
            // rule it out on a draw below aggression.
            if ((rank = CardDeck.displayRank(cards[n])) == 13 && suit == 0) {
                return;
            }
            if (rank >= 12 && random(11) < aggression) {
                return;
            }
            // Each card adds 11 * rank - 10. An average under 59 scales the estimate down: an
            // average of 40 turns 250 into (200 * 70) / 89 = 157.
            rankTotal += (rank - 1) * 10 + rank;
        }
        int average = rankTotal / 13;
        int estimate = scores[0];
        if (average < 59) {
            estimate = (estimate - 50) * (average + 30) / 89;
        }
        // nilValue rises with suit 0 length and falls by 8 per suit with fewer than 2 cards.
        int nilValue = estimate + (suitCounts[0] - 3) * 11;
        for (byte suit = 0; suit < 4; suit++) {
            if (suitCounts[suit] < 2) {
                nilValue -= 8;
            }
        }
        // Seats not yet bid pull the value toward 110 via (3v + 110) / 4, and each known bid
        // subtracts 11 per trick above 2.
        for (int player = 0; player < 4; player++) {
            if (_table.bids[player] == -999) {
                nilValue = nilValue * 3 + 110 >> 2;
            } else {
                nilValue -= (_table.bids[player] - 2) * 11;
            }
        }
        // If either opponent bid 0, the value is quartered.
        if (_table.bids[nextPlayer] == 0 || _table.bids[previousPlayer] == 0) {
            nilValue >>= 2;
        }
        // A low value means a weak hand, so beating the random bar is what triggers the 0 bid.
        if (nilValue < 10 + random(115 - (aggression << 2)) + aggression) {
            scores[0] = 0;
            return;
        }
        boostLowBid(10);
    }

    private void scoreNilSupport(int aggression) {
        partnerNil: {
            // While the partner's zero bid still holds, we overtake the partner's winning card in
            // its suit, unless that would reach 10 bags or plan is already 1.
            if (_table.bids[partner] == 0 && _table.handScores[partner] == 0) {
                int bags = _table.totalScores[_position] % 10;
                if (winningPlayer == partner && teamSurplus + bags < 10 && plan != 1) {
                    if (highestRankOfSuit(winningSuit, false, true) > winningRank) {
                        int mask = cardMask(winningSuit, 0, 13, true);
                        int blend = 400 + aggression * 50;
                        balanceScores(1000, 800, mask, true, true, blend, blend);
                        plan = 1;
                        break partnerNil;
                    }
                }
                // When leading for a zero-bidding partner, all cards drop slightly and suits the
                // partner is void in are raised.
                if (followState == 0) {
                    setScoresInMask(-1000, cardMask(-1, 0, 13, true), 100);
                    for (byte suit = 0; suit < 4; suit++) {
                        if (_table.isPlayerVoid(suit, partner, this)) {
                            setScoresInMask(1000, cardMask(suit, 0, 13, true), 200 + aggression * 20);
                        }
                    }
                }
            }
        }
        // For our own unbroken zero bid, all cards drop and each suit is raised by 400 -
        // (aggression + 10) * count, halved for suit 0, minus 20 per rank our lowest card sits
        // above the lowest unplayed. Aggression 8, 3 cards, lowest 2 against lowest unplayed 1
        // gives 326.
        if (_table.bids[_position] == 0 && _table.handScores[_position] == 0) {
            setScoresInMask(-1000, cardMask(-1, 0, 13, true), 150);
            for (byte suit = 0; suit < 4; suit++) {
                int value = 400 - (aggression + 10) * suitCounts[suit];
                if (suit == 0) {
                    value >>= 1;
                }
                int blend;
                if ((blend = value - 20 * (highestRankOfSuit(suit, false, false) - _table.lowestUnplayed(suit, this))) > 0) {
                    setScoresInMask(1000, cardMask(suit, 0, 13, true), blend);
                }
            }
        }
    }

    private void scoreNilAttack(int aggression) {
        int nilPlayer = -1;
        // If both opponents bid 0 and are still unbroken, the previous seat is the one targeted.
        if (_table.bids[nextPlayer] == 0 && _table.handScores[nextPlayer] == 0) {
            nilPlayer = nextPlayer;
        }
        if (_table.bids[previousPlayer] == 0 && _table.handScores[previousPlayer] == 0) {
            nilPlayer = previousPlayer;
        }
        if (nilPlayer < 0) {
            return;
        }
        int otherOpponent = nilPlayer == nextPlayer ? previousPlayer : nextPlayer;
        // Once the zero-bidding opponent has played and is not winning, a ducking player still
        // near its bid takes the forced overtrick path. Otherwise cards up to rank 5 are pushed
        // down with a weight that falls as cards are played.
        if (_table.trickCards[nilPlayer] > -1 && winningPlayer != nilPlayer) {
            if (plan == 2 && ownSurplus > -2) {
                scoreOvertricks(aggression + 10 >> 1, true);
                return;
            }
            balanceScores(0, -1000, cardMask(-1, 0, 5, true), true, true, 0, 250 - _table.cardsPlayed * (aggression + 7));
            return;
        }
        // When the other opponent already wins with a card above 7 and we are trying to take the
        // trick, the scores are left alone.
        if (winningPlayer == otherOpponent && winningRank > 7 && plan == 1) {
            return;
        }
        // Otherwise low cards are favoured so the zero-bidding player may have to win, and plan
        // becomes 2.
        balanceScores(500, -1000, cardMask(-1, 0, 13, true), true, false, 0, 700);
        plan = 2;
        if (followState == 0) {
            for (byte suit = 0; suit < 4; suit++) {
                int mask = cardMask(suit, 0, 13, true);
                // Lead suits are rated higher where the zero-bidding player holds few cards (by
                // countPlayerCards), where fewer cards have been played, and where the other
                // opponent holds more cards from rank 7 up.
                int value = 400 + (3 - _table.countPlayerCards(nilPlayer, suit, (byte) 0, this)) * 60;
                int total = value + (7 - _table.countPlayedInSuit(suit, this)) * 25
                        + _table.countPlayerCards(otherOpponent, suit, (byte) 7, this) * 30;
                // Suit 0 is averaged with 1000 once broken. Our low suit cards above 10 lose 20
                // per aggression step, and a suit the zero-bidding player is void in loses 50.
                if (suit == 0 && _table.trumpBroken) {
                    total = total + 1000 >> 1;
                }
                if (highestRankOfSuit(suit, false, false) > 10 && teamSurplus > -2) {
                    total -= aggression * 20;
                }
                if (_table.isPlayerVoid(suit, nilPlayer, this)) {
                    total -= 50;
                }
                int blend;
                // Positive totals raise the suit into 500..1000 with that weight. Non-positive
                // ones collapse the suit toward 0, because high equals low.
                if ((blend = total * (aggression + 2) / 12) > 0) {
                    balanceScores(1000, 500, mask, true, false, 0, blend);
                } else {
                    balanceScores(0, 0, mask, true, false, 0, -blend);
                }
            }
        } else if (followState == 2 && winningSuit != 0) {
            // Void while a non-trump card wins: favour discarding, ascending when the team has
            // made its bid, and hold suit 0 back.
            int blend = 500 + aggression * 40;
            balanceScores(1000, 0, cardMask(-1, 0, 13, true), true, teamSurplus > -1, 0, blend);
            balanceScores(0, -1000, cardMask(0, 0, 13, true), true, false, 0, blend);
            plan = 2;
        }
    }

    // planFlags bit 1: trying to set the opponents, bit 2: giving up on our bid
    private void scoreSetOpponents(int aggression) {
        boolean attempting = false;
        int bags = _table.totalScores[_position] % 10;
        // margin is opponent surplus plus 13 - cardsPlayed; it turns negative when they can no
        // longer make their bid.
        int margin = opponentSurplus + (13 - _table.cardsPlayed);
        int opponentBids;
        if ((opponentBids = _table.bids[nextPlayer] + _table.bids[previousPlayer]) > 4 && opponentSurplus < 0 && plan == 2
                && winningPlayer != partner && bags < 7 && margin >= 0) {
            int chance;
            // With aggression 7, opponent bids 6, margin 2 and 3 bags, chance is 30 + 21 + 18 - 16
            // - 9 = 44. Past 6 cards, 8 played add 18 to make 62. An attempt already under way
            // lifts it to (62 + 300) >> 2 = 90.
            if ((chance = 30 + aggression * 3 + opponentBids * 3 - (margin << 3) - bags * 3) > 0 && _table.cardsPlayed > 6) {
                chance += 10 + _table.cardsPlayed;
            }
            if ((planFlags & 1) != 0) {
                chance = chance + 300 >> 2;
            }
            if (random(100) < chance) {
                planFlags |= 1;
                attempting = true;
                // The set is only pursued by taking tricks once our own team has made its bid.
                if (teamSurplus >= 0) {
                    plan = 1;
                    int blend = 200 + aggression * 50;
                    balanceScores(500, -1000, cardMask(-1, 0, 13, true), true, true, 0, blend);
                    balanceScores(1000, 500, cardMask(0, 0, 13, true), true, false, 0, blend);
                }
            }
        }
        // Bit 1 lasts only while each call keeps choosing the attempt.
        if (!attempting) {
            planFlags &= ~1;
        }
        // Bit 2, giving up on more tricks, is set once the opponents cannot make their bid and we
        // have made ours. It stays set until chooseBid clears it and forces ducking on every later
        // call.
        if ((planFlags & 1) == 0 && margin < 0 && teamSurplus >= 0 && random(100) < 10 + (aggression << 3)) {
            planFlags |= 2;
        }
        if ((planFlags & 2) != 0) {
            plan = 2;
            scoreAllThenSpades(300 + aggression * 35, 900, 200);
        }
    }

    private void scoreSpadeControl(int aggression) {
        // When leading, all suits drop slightly first.
        if (followState == 0) {
            int coveredSuits = 0;
            for (byte suit = 0; suit < 4; suit++) {
                int mask = cardMask(suit, 0, 13, true);
                setScoresInMask(-1000, mask, 100);
                if (teamSurplus < 0) {
                    // With the team short of its bid early, trump unbroken and fewer than 4
                    // trumps, each suit is lowered more for shortness and by 200 - 20 * trumps for
                    // every other player void in it.
                    if (!_table.trumpBroken && _table.cardsPlayed < 6 && suitCounts[0] < 4) {
                        int value = 50 + (7 - suitCounts[suit]) * 15;
                        int voidBonus = 200 - suitCounts[0] * 20;
                        if (_table.isPlayerVoid(suit, partner, this)) {
                            value += voidBonus;
                        }
                        if (_table.isPlayerVoid(suit, nextPlayer, this)) {
                            value += voidBonus;
                        }
                        if (_table.isPlayerVoid(suit, previousPlayer, this)) {
                            value += voidBonus;
                        }
                        setScoresInMask(-1000, mask, value * aggression / 10);
                    }
                    // In the first three cards, the rank-13 card built by CardDeck.makeCard is
                    // lowered when held. Otherwise the suit is spread descending and counted as
                    // covered, and unbroken suit 0 counts once more.
                    if (_table.cardsPlayed < 3) {
                        byte ace = CardDeck.makeCard(suit, (byte) 13);
                        int index;
                        if ((index = CardDeck.indexOfCard(ace, cards, 13)) >= 0) {
                            rescaleScores(index, -1000, 30 + aggression * 6);
                        } else {
                            balanceScores(1000 - suitCounts[suit] * 15, -1000, mask, true, false, 0, 50 + aggression * 50);
                            coveredSuits++;
                        }
                        if (suit == 0 && !_table.trumpBroken) {
                            coveredSuits++;
                        }
                    }
                } else {
                    // Once the team has made its bid, short suits with a top under 6 are raised.
                    if (highestRankOfSuit(suit, false, true) < 6 && suitCounts[suit] < 4) {
                        balanceScores(1000, 0, mask, true, true, 0, 100 + aggression * 40);
                    }
                }
            }
            // plan becomes 2 only when four coverage counts accumulated.
            if (coveredSuits == 4) {
                plan = 2;
            }
        } else if (followState == 2) {
            // Void early, with trump unbroken and fewer than 3 trumps: trumps are held back and
            // plan becomes 2.
            if (!_table.trumpBroken && _table.cardsPlayed < 7 && suitCounts[0] < 3) {
                setScoresInMask(-1000, cardMask(0, 0, 13, true), 50 + aggression * 30);
                plan = 2;
            }
        } else {
            byte topWinning = highestRankOfSuit(winningSuit, false, true);
            // Following before the last seat without the top card of the winning suit, while
            // higher ones are unplayed: trumps are spread downward with a random weight.
            if (!_table.isLastToPlay(_position) && topWinning < 13
                    && _table.playedAbove(winningSuit, topWinning, this) != 13 - topWinning) {
                int blend = 10 + random(50 + aggression * 30);
                balanceScores(0, -1000, cardMask(0, 0, 13, true), true, false, blend, blend);
            }
        }
    }

    private void scoreAvoidBags(int aggression) {
        if (teamSurplus >= 0) {
            int chance;
            // The chance is 2 * aggression + 20 per surplus trick + 3 per bag, so aggression 9,
            // surplus 2 and 127 points give 79. Above 80, only a quarter of the excess counts.
            if ((chance = (aggression << 1) + teamSurplus * 20 + _table.totalScores[_position] % 10 * 3) > 80) {
                chance = 80 + ((chance - 80) >> 2);
            }
            if (random(100) < chance) {
                plan = 2;
                scoreAllThenSpades(500 + aggression * 18, 900, -10 + aggression * 30);
            }
        }
    }

    private void scoreTrickCount(int aggression) {
        int bags = _table.totalScores[_position] % 10;
        if (plan == 2) {
            // While ducking, a team still short lowers cards that can be beaten by outstanding *
            // (aggression + 10). A team that has made its bid lowers likely winners by (13 -
            // outstanding) * (2 * aggression + 5 + bags).
            for (int n = 0; n < 13; n++) {
                if (cards[n] != -1) {
                    byte suit = CardDeck.suitOf(cards[n]);
                    byte rank = CardDeck.displayRank(cards[n]);
                    int outstanding = 13 - rank - (_table.playedAbove(suit, rank, this) + countCardsAbove(suit, rank));
                    if (teamSurplus < 0) {
                        if (outstanding > 0) {
                            rescaleScores(n, -1000, outstanding * (aggression + 10));
                        }
                    } else {
                        rescaleScores(n, -1000, (13 - outstanding) * ((aggression << 1) + 5 + bags));
                    }
                }
            }
            // The favourite is lowered again while it would beat the winner in its suit or with a
            // trump, for up to (aggression + 3) / 2 + 1 rounds.
            int triesLeft = aggression + 3 >> 1;
            boolean lowered;
            do {
                lowered = false;
                int best = pickBestCard(false, true, (byte) 0);
                byte suit = CardDeck.suitOf(cards[best]);
                byte rank = CardDeck.displayRank(cards[best]);
                if (rank > winningRank && (suit == winningSuit || suit == 0)) {
                    lowered = true;
                    rescaleScores(best, -1000, 60 + aggression * 20);
                }
                if (triesLeft-- <= 0) {
                    return;
                }
            } while (lowered);
            return;
        }
        if (followState == 0) {
            int triesLeft;
            // When leading, a favourite above rank 8 that can still be beaten is lowered.
            // Aggression 5, rank 11 and outstanding 1 give 10 + 50 + 55 = 115, plus 25 for suit 0
            // and 7 for our top card of the suit. This repeats for at least three rounds.
            if ((triesLeft = aggression + 1 >> 2) < 2) {
                triesLeft = 2;
            }
            boolean lowered;
            do {
                lowered = false;
                int best = pickBestCard(false, true, (byte) 0);
                byte suit = CardDeck.suitOf(cards[best]);
                byte rank = CardDeck.displayRank(cards[best]);
                int outstanding;
                if ((outstanding = 13 - rank - (_table.playedAbove(suit, rank, this) + countCardsAbove(suit, rank))) > 0 && rank > 8) {
                    lowered = true;
                    int base = 10 + aggression * 20 * outstanding / (13 - rank);
                    int penalty = base + rank * (aggression + 5 >> 1);
                    if (suit == 0) {
                        penalty += 25;
                    }
                    if (rank == highestRankOfSuit(suit, false, true)) {
                        penalty += 7;
                    }
                    rescaleScores(best, -1000, penalty);
                }
                if (triesLeft-- <= 0) {
                    return;
                }
            } while (lowered);
            return;
        }
        for (int n = 0; n < 13; n++) {
            if (cards[n] != -1) {
                byte suit = CardDeck.suitOf(cards[n]);
                byte rank = CardDeck.displayRank(cards[n]);
                // A team more than one trick short raises cards that beat the winner, or any card
                // with no winner yet. Lower ranks score more, and certain winners move halfway to
                // 1000. All other cards drop by 20 per aggression step.
                if ((suit == winningSuit && rank > winningRank || winningSuit <= -1) && teamSurplus < -1) {
                    int value = (13 - rank) * 35 / (5 - _table.cardsInTrick);
                    int outstanding = 13 - rank - (_table.playedAbove(suit, rank, this) + countCardsAbove(suit, rank));
                    if (value > 0) {
                        int blend;
                        if (outstanding <= 0) {
                            blend = value + 1000 >> 1;
                        } else {
                            blend = value / (outstanding + 1);
                        }
                        rescaleScores(n, 1000, blend);
                    }
                } else {
                    rescaleScores(n, -1000, aggression * 20);
                }
            }
        }
    }

    private void scoreOvertricks(int aggression, boolean force) {
        int blend = 200 + aggression * 70;
        int bags = _table.totalScores[_position] % 10;
        int best = pickBestCard(false, true, (byte) 0);
        byte suit = CardDeck.suitOf(cards[best]);
        // slack is (11 - bags) >> 1, so 3 bags give 4, halved to 2 when the opponents have made
        // their bid.
        int slack = 11 - bags >> 1;
        if (opponentSurplus >= 0 && slack > 1) {
            slack >>= 1;
        }
        // Within slack and not forced, the only actions are a last-seat trump-in while both counts
        // are below the threshold, or last-seat overtaking when we are over two tricks short.
        if (ownSurplus <= slack && teamSurplus <= slack + 1 && !force) {
            if (plan == 1 && followState != 0) {
                int threshold = 0;
                if (aggression < 7) {
                    threshold = -1;
                }
                if (0 == suit && _table.isLastToPlay(_position) && winningSuit != 0 && ownSurplus < threshold && teamSurplus < threshold) {
                    balanceScores(1000, 0, cardMask(0, 0, 13, true), true, false, 0, blend);
                    return;
                }
                if (followState == 1 && _table.isLastToPlay(_position) && ownSurplus < -2) {
                    balanceScores(1000, 875, cardMask(winningSuit, winningRank + 1, 13, true), true, false, 0, blend);
                }
            }
            return;
        }
        // Beyond slack, or when forced, it ducks: following keeps the highest card under the
        // winner, leading favours low cards, and void discards while holding trumps back or
        // slipping under a winning trump.
        plan = 2;
        if (followState == 1) {
            balanceScores(1000, 750, cardMask(winningSuit, 0, winningRank, true), true, true, 0, blend);
            return;
        }
        if (followState == 0) {
            scoreAllThenSpades(blend, 1000, 990);
            return;
        }
        balanceScores(800, 0, cardMask(-1, 0, 13, true), true, true, 0, blend);
        if (winningSuit == 0) {
            balanceScores(0, -1000, cardMask(0, winningRank, 13, true), true, false, 0, blend);
            balanceScores(1000, 650, cardMask(0, 0, winningRank, true), true, true, blend, blend);
            return;
        }
        balanceScores(0, -1000, cardMask(0, 0, 13, true), true, false, 0, blend);
    }

    private void scorePartnerWinning(int aggression) {
        if (winningPlayer == partner) {
            int blend = 700 + aggression * 20;
            // threshold is -(bags * aggression - 5 * ownSurplus) / 39. With 7 bags, aggression 7
            // and no surplus it is -1, so the switch needs the team to be at least two tricks
            // short.
            int threshold = 0 - (_table.totalScores[_position] % 10 * aggression - ownSurplus * 5) / 39;
            if (plan == 1 && teamSurplus < threshold && random(10) <= aggression) {
                plan = 2;
                scoreAllThenSpades(blend, 900, -1);
            }
        }
    }

    private void scoreVoids(int aggression) {
        // Acts only while the team is short of its bid.
        if (teamSurplus < 0) {
            for (byte suit = 0; suit < 4; suit++) {
                int mask = cardMask(suit, 0, 13, true);
                if (plan == 2) {
                    if (suit != 0 && suitCounts[0] > 0) {
                        // While ducking with trumps in hand, very short non-trump suits are raised
                        // to empty them: a singleton gets (90 + 9 * aggression) / 2.
                        setScoresInMask(1000, mask, (90 + aggression * 9) / (suitCounts[suit] * suitCounts[suit] + 1));
                    }
                } else {
                    if (suit == 0) {
                        // Otherwise trumps are lowered in proportion to the shortfall, and 5 more
                        // for each opponent holding fewer than 3 trumps by countPlayerCards.
                        int blend = -teamSurplus * (5 + (aggression >> 1)) / (suitCounts[suit] + 1);
                        if (_table.countPlayerCards(nextPlayer, (byte) 0, (byte) 0, this) < 3) {
                            blend += 5;
                        }
                        if (_table.countPlayerCards(previousPlayer, (byte) 0, (byte) 0, this) < 3) {
                            blend += 5;
                        }
                        setScoresInMask(-1000, mask, blend);
                    }
                    if (followState == 0) {
                        // When leading, each suit is lowered more as it has been played and less
                        // as trumps have been played, plus 12 per opponent holding more than 2 of
                        // it. For suit 0 the value is halved and shifted further for each void
                        // opponent.
                        int blend = (1 + _table.countPlayedInSuit(suit, this)) * (aggression + 2) / (3 + _table.countPlayedInSuit((byte) 0, this));
                        if (_table.countPlayerCards(nextPlayer, suit, (byte) 0, this) > 2) {
                            blend += 12;
                        }
                        if (_table.countPlayerCards(previousPlayer, suit, (byte) 0, this) > 2) {
                            blend += 12;
                        }
                        if (suit == 0) {
                            blend >>= 1;
                            if (_table.isPlayerVoid((byte) 0, nextPlayer, this)) {
                                blend >>= aggression / 4;
                            }
                            if (_table.isPlayerVoid((byte) 0, previousPlayer, this)) {
                                blend >>= aggression / 4;
                            }
                        }
                        setScoresInMask(-1000, mask, blend);
                    }
                }
            }
        }
    }

    private void arrangeMelds(byte[] hand, byte[] handGroups, int minimum, int gap, int passes) {
        switch (level) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Levels 1 to 12 all hand the arrangement to the engine's improveMelds with their
                // weight table, and other levels leave the hand as it is.
                _table.improveMelds(hand, handGroups, levelWeights(), minimum, gap, passes, this);
                return;
            case 12:
                _table.improveMelds(hand, handGroups, levelWeights(), minimum, gap, passes, this);
                break;
            default:
                break;
        }
    }

    private short[] levelWeights() {
        // Returns null for levels outside 1..12.
        switch (level) {
            case 1:
            case 3:
                return weightsLevels1And3;
            case 2:
            case 5:
            case 7:
                return weightsLevels2And5And7;
            case 4:
            case 11:
                return weightsLevels4And11;
            case 6:
                return weightsLevel6;
            case 8:
            case 10:
                return weightsLevels8And10;
            case 9:
            case 12:
                return weightsLevels9And12;
            default:
                return null;
        }
    }

    private void configureGin(int phase) {
        // Every call rebuilds all knobs from riskLevel before applying level overrides. phase
        // changes only matchGap (5) and knockPasses (4 and 6), so the settings in force depend on
        // the last caller.
        pickupTries = 3 + (riskLevel >> 1);
        matchGap = riskLevel > 6 ? 0 : 1;
        if (phase == 5) {
            matchGap = riskLevel < 3 ? 1 : 0;
        }
        minGroupId = 0;
        if (phase == 4) {
            knockPasses = 8 + (riskLevel >> 1);
        } else if (phase == 6) {
            knockPasses = 5 + (riskLevel >> 1);
        } else {
            knockPasses = 3 + riskLevel;
        }
        arrangePasses = 6 + (riskLevel >> 1);
        knockThreshold = 10;
        if (riskLevel < 5) {
            // Below riskLevel 5 the threshold is redrawn on each call; draws of 5 and 6 give 10 -
            // 30 / 10 = 7.
            knockThreshold = 10 - random(10) * random(10) / 10;
        }
        meldMinimum = 2;
        chainSearch = false;
        requireMeldForPickup = riskLevel > 4;
        checkKnockOnPickup = riskLevel > 7;
        considerPartialMatches = riskLevel > 3;
        pickupCaution = riskLevel;
        rearrangeForKnock = riskLevel > 4;
        pickupMeldMinimum = 2;
        switch (level) {
            case 1:
                if (random(100) < 10) {
                    minGroupId = 1;
                }
                knockPasses--;
                pickupTries += 2;
                if (random(100) < 40) {
                    meldMinimum = 3;
                }
                pickupCaution = 6;
                return;
            case 2:
                // Level 2 halves the distance between 10 and the drawn threshold: 7 becomes 8.
                knockThreshold = 10 + knockThreshold >> 1;
                chainSearch = true;
                return;
            case 3:
                // Level 3 widens the allowed gap to 2 after 14 cards and requires group ids of at
                // least 1 after 24.
                arrangePasses += 6 - (_table.cardsPlayed >> 5);
                matchGap = 1;
                if (_table.cardsPlayed > 24) {
                    minGroupId = 1;
                }
                if (_table.cardsPlayed > 14) {
                    matchGap = 2;
                }
                pickupCaution = 1;
                return;
            case 4:
                considerPartialMatches = true;
                return;
            case 5:
                pickupCaution = 10;
                requireMeldForPickup = false;
                knockPasses++;
                matchGap = 0;
                return;
            case 6:
                arrangePasses += 3;
                knockPasses--;
                pickupTries++;
                pickupMeldMinimum = 1;
                return;
            case 7:
                pickupTries += 2;
                return;
            case 8:
                pickupTries = 2;
                requireMeldForPickup = false;
                return;
            case 9:
                pickupCaution = 11;
                return;
            case 10:
                meldMinimum = 3;
                arrangePasses--;
                chainSearch = true;
                return;
            case 11:
                pickupCaution = 4;
                if (phase == 0) {
                    pickupTries -= 2;
                } else {
                    arrangePasses++;
                    pickupTries++;
                }
                pickupMeldMinimum = 3;
                return;
            case 12:
                arrangePasses += 2;
                knockPasses += 3;
                pickupTries += 2;
                pickupCaution = 8;
                pickupMeldMinimum = 1;
                break;
            default:
                break;
        }
    }

    public final void arrangeHand() {
        // Builds melds from scratch, improves them, then makes a stricter copy in the temp arrays
        // with groups of at least 3 and no gap. That copy is what the engine receives under its
        // data keys.
        configureGin(3);
        _table.buildMelds(cards, groups, levelWeights(), meldMinimum, matchGap, this);
        arrangeMelds(cards, groups, meldMinimum, matchGap, arrangePasses);
        for (int i = 0; i < 11; i++) {
            tempGroups[i] = groups[i];
            tempCards[i] = cards[i];
        }
        arrangeMelds(tempCards, tempGroups, 3, 0, knockPasses >> 1);
        _table.setPlayerData(131072, _position, tempCards);
        _table.setPlayerData(524288, _position, tempGroups);
    }

    /**
     * @return 1 to take the offered discard, 0 to draw from the stock.
     */
    public final int chooseDraw() {
        if (needsArrange) {
            needsArrange = false;
            arrangeHand();
        }
        // Phase 2 always draws from the stock.
        if (_table.phase == 2) {
            return 0;
        }
        // Slot 0 of trickCards holds the offered card in this game.
        if (_table.trickCards[0] == lastDiscard) {
            return 0;
        }
        _table.regroupMelds(cards, groups, matchGap, meldMinimum);
        byte offered = _table.trickCards[0];
        pickedUpCard = -1;
        byte matchedCard = -1;
        // Slot 10 is the spare slot for a card about to be added, so its group is cleared before
        // any trial.
        groups[10] = 0;
        configureGin(0);
        int desire = 0;
        boolean knockNow = false;
        if (checkKnockOnPickup) {
            // Deadwood is counted on the temp arrangement left by the last arrangeHand,
            // shouldKnock or discard scoring.
            deadwood = _table.countDeadwood(tempCards, tempGroups, false);
            if (deadwood <= 20) {
                int offeredValue;
                // Card points are rankOf + 1 capped at 10. With deadwood 18, a worst loose card
                // worth 9 and an offered card worth 2, 18 - 9 + 2 = 11 does not allow a knock. The
                // swap still adds 7 * (10 + 4 * riskLevel) desire, or 210 at riskLevel 5.
                if ((offeredValue = CardDeck.rankOf(offered) + 1) > 10) {
                    offeredValue = 10;
                }
                int worstLoose = 0;
                for (int i = 0; i < 10; i++) {
                    if (tempGroups[i] == 0) {
                        int value;
                        if ((value = CardDeck.rankOf(tempCards[i]) + 1) > 10) {
                            value = 10;
                        }
                        if (value > worstLoose) {
                            worstLoose = value;
                        }
                    }
                }
                if (deadwood - worstLoose + offeredValue <= 10) {
                    desire++;
                    knockNow = true;
                }
                if (offeredValue < worstLoose) {
                    desire += (worstLoose - offeredValue) * (10 + (riskLevel << 2));
                }
            }
        }
        int match;
        // A card that would extend a group adds 100; otherwise same-rank or nearby partners add 40
        // each when partial matches are considered.
        if ((match = findMatchIndex(cards, groups, offered, pickupTries, matchGap, pickupMeldMinimum, minGroupId, chainSearch)) >= 0) {
            desire += 100;
        }
        if (match < 0 && considerPartialMatches) {
            if (_table.findSameRankIndex(offered, cards, -1) >= 0) {
                desire += 40;
            }
            if (_table.findNearbyIndex(offered, cards, matchGap, -1) >= 0) {
                desire += 40;
            }
        }
        // Trial pick-up: the hand is saved, the offered card placed in slot 10 with its match's
        // group, and discard scoring run without discarding. If the card that would be thrown is
        // the offered card or its match, the pick-up is cancelled.
        if (desire > 0) {
            if (match >= 0) {
                matchedCard = cards[match];
            }
            for (int i = 0; i < 11; i++) {
                tempGroups[i] = groups[i];
                tempCards[i] = cards[i];
            }
            cards[10] = offered;
            if (match >= 0) {
                groups[10] = groups[match];
            }
            int discardIndex = pickDiscardIndex(false);
            if (cards[discardIndex] == offered || cards[discardIndex] == matchedCard) {
                desire = 0;
            }
            // A knock-enabling pick-up returns before the restore loop, so the trial hand with the
            // offered card in slot 10 stays in cards.
            if (knockNow) {
                pickedUpCard = offered;
                groups[10] = 0;
                return 1;
            }
            int offeredIndex = CardDeck.indexOfCard(offered, cards, 11);
            if (requireMeldForPickup && groups[offeredIndex] == 0) {
                desire = 0;
            }
            // For cards that would not complete a group of 3, desire is reshaped by weight entry
            // 15 and by how unlikely the offered card is to be discarded. It is cut to an eighth
            // when ungrouped, divided by caution, and compared with random(300).
            if (pickupCaution > 0 && desire > 0 && CardDeck.countCard(groups[offeredIndex], groups, 11) < 3) {
                int value = desire + (levelWeights()[15] - 100) + (1000 - scores[offeredIndex] >> 2);
                if (groups[offeredIndex] == 0) {
                    value >>= 3;
                }
                desire = value * 5 / (5 + pickupCaution);
                if (random(300) > desire) {
                    desire = 0;
                }
            }
            // Restores the saved hand, so an accepted card is recorded only in pickedUpCard and in
            // the group of slot 10.
            for (int i = 0; i < 11; i++) {
                groups[i] = tempGroups[i];
                cards[i] = tempCards[i];
            }
            if (desire > 0) {
                pickedUpCard = offered;
                groups[10] = 0;
                if (match >= 0) {
                    groups[10] = groups[match];
                }
                return 1;
            }
        }
        return 0;
    }

    public final int chooseDiscard() {
        // The hand is published to the engine before the discarded slot is cleared.
        int index = pickDiscardIndex(true);
        _table.setPlayerData(131072, _position, cards);
        _table.setPlayerData(524288, _position, groups);
        lastDiscard = cards[index];
        cards[index] = -1;
        return lastDiscard;
    }

    private int pickDiscardIndex(boolean discarding) {
        switch (level) {
            case 1:
                scoreGinDiscards(levelWeights(), discarding);
                adjustScores(40);
                break;
            case 2:
            case 3:
                scoreGinDiscards(levelWeights(), discarding);
                break;
            case 4:
                scoreGinDiscards(levelWeights(), discarding);
                adjustScores(30);
                break;
            case 5:
                scoreGinDiscards(levelWeights(), discarding);
                if (discarding) {
                    scoreDiscardSafety(4, cards, groups);
                }
                break;
            case 6:
                scoreGinDiscards(levelWeights(), discarding);
                if (discarding) {
                    scoreDiscardSafety(10, cards, groups);
                }
                break;
            case 7:
            case 8:
            case 9:
            case 11:
                scoreGinDiscards(levelWeights(), discarding);
                if (discarding) {
                    scoreDiscardSafety(5 + riskLevel / 4, cards, groups);
                }
                break;
            case 10:
                scoreGinDiscards(levelWeights(), discarding);
                if (discarding) {
                    scoreDiscardSafety(8, cards, groups);
                }
                break;
            case 12:
                scoreGinDiscards(levelWeights(), discarding);
                if (discarding) {
                    scoreDiscardSafety(10, cards, groups);
                }
                break;
            default:
                break;
        }
        int bestScore = -999999;
        int best = -1;
        // The discard is the held card with the highest score; -1 if no card is held.
        for (int i = 0; i < 11; i++) {
            if (cards[i] > -1 && scores[i] > bestScore) {
                bestScore = scores[i];
                best = i;
            }
        }
        return best;
    }

    public final boolean shouldKnock() {
        // Uses a fresh copy of the hand arranged with groups of at least 3 and no gap. Knocking
        // needs deadwood at or under knockThreshold, and levels 6 and 9 may still decline.
        configureGin(6);
        for (int i = 0; i < 11; i++) {
            tempCards[i] = cards[i];
            tempGroups[i] = groups[i];
        }
        arrangeMelds(tempCards, tempGroups, 3, 0, knockPasses);
        deadwood = _table.countDeadwood(tempCards, tempGroups, false);
        boolean knock = deadwood <= knockThreshold;
        switch (level) {
            case 6:
                knock = reconsiderKnock(10, knock);
                break;
            case 9:
                knock = reconsiderKnock(2, knock);
                break;
            default:
                break;
        }
        return knock;
    }

    public final void prepareShowdown(boolean skipArrange) {
        // The first call on a hand builds melds from scratch with two extra passes. Later passes
        // refine the temp arrangement left by earlier methods before it is published.
        configureGin(4);
        if (needsArrange) {
            needsArrange = false;
            arrangeHand();
            arrangeMelds(tempCards, tempGroups, 3, 0, knockPasses + 2);
        }
        if (!skipArrange) {
            arrangeMelds(tempCards, tempGroups, 3, 0, knockPasses);
        }
        _table.setPlayerData(131072, _position, tempCards);
        _table.setPlayerData(262144, _position, tempGroups);
    }

    private void scoreGinDiscards(short[] weights, boolean discarding) {
        // skipIndex is the picked-up card's slot, or slot 10 when there is none, and the other
        // arrays hold the hand without that card.
        int skipIndex = 10;
        if (pickedUpCard != -1) {
            skipIndex = CardDeck.indexOfCard(pickedUpCard, cards, 11);
        }
        if (skipIndex < 0) {
            skipIndex = 10;
        }
        byte skipped = cards[skipIndex];
        for (int i = 0; i < 11; i++) {
            if (i == skipIndex) {
                otherCards[i] = -1;
                otherGroups[i] = 0;
            } else {
                otherCards[i] = cards[i];
                otherGroups[i] = groups[i];
            }
        }
        configureGin(1);
        // When slot 10 holds an ungrouped card, it joins a matching group and the hand is
        // re-arranged.
        if (skipIndex == 10) {
            int match = 0;
            if (groups[10] == 0 && (match = findMatchIndex(cards, groups, cards[10], pickupTries, matchGap, meldMinimum, minGroupId, false)) >= 0
                    && groups[match] > 0) {
                groups[10] = groups[match];
            }
            if (match >= 0) {
                arrangeMelds(cards, groups, meldMinimum, matchGap, arrangePasses);
            }
        }
        configureGin(5);
        for (int i = 0; i < 11; i++) {
            savedGroups[i] = groups[i];
        }
        // score each card by how the hand looks without it
        for (int i = 0; i < 11; i++) {
            byte card = cards[i];
            cards[i] = -1;
            groups[i] = 0;
            scores[i] = _table.evaluateHand(cards, groups, otherCards, otherGroups, weights, meldMinimum, matchGap, false, this);
            scores[i] += random(5 + (10 - riskLevel) * 3);
            cards[i] = card;
            for (int j = 0; j < 11; j++) {
                groups[j] = savedGroups[j];
            }
            if (cards[i] == pickedUpCard) {
                scores[i] -= 20 + random(100);
            } else if (cards[i] == skipped && groups[i] == 0) {
                scores[i] += random(8);
            }
        }
        normalizeScores(900, -900);
        // Knock steering runs when discarding, or during a pick-up trial above riskLevel 8. The
        // chance is 59 + 4 * riskLevel, which with knock checks becomes (chance + 700) >> 3, e.g.
        // 99 at riskLevel 9.
        if (discarding || checkKnockOnPickup && riskLevel > 8) {
            int chance = 59 + (riskLevel << 2);
            if (checkKnockOnPickup) {
                chance = chance + 700 >> 3;
            }
            if (random(100) < chance) {
                for (int i = 0; i < 11; i++) {
                    tempGroups[i] = groups[i];
                    tempCards[i] = cards[i];
                }
                if (rearrangeForKnock) {
                    // knockPasses 10 and riskLevel 9 give 5 * 12 / 13 = 4 passes.
                    int passes = 2 * knockPasses / 4 * (3 + riskLevel) / 13;
                    configureGin(6);
                    arrangeMelds(tempCards, tempGroups, 3, 0, passes);
                } else {
                    _table.regroupMelds(tempCards, tempGroups, 0, 3);
                }
                deadwood = _table.countDeadwood(tempCards, tempGroups, false);
                if (deadwood <= 20) {
                    // prefer the loose card whose discard allows a knock
                    int bestRemaining = 100;
                    int bestIndex = -1;
                    for (int i = 0; i < 10; i++) {
                        if (groups[i] == 0) {
                            int value;
                            if ((value = CardDeck.rankOf(cards[i]) + 1) > 10) {
                                value = 10;
                            }
                            int remaining;
                            if ((remaining = deadwood - value) <= 10 && remaining < bestRemaining) {
                                bestRemaining = remaining;
                                bestIndex = i;
                            }
                        }
                    }
                    if (bestIndex >= 0) {
                        // Scores are normalized to -1000..0, so the card pulled 90% toward 1000
                        // ends near 900 and becomes the highest.
                        normalizeScores(0, -1000);
                        rescaleScores(bestIndex, 1000, 900);
                    }
                }
            }
        }
    }

    private int findMatchIndex(byte[] hand, byte[] handGroups, byte card, int tries, int gap, int minSize, int minGroup, boolean chain) {
        // The search alternates between same-rank and nearby matches, starting at random, and runs
        // tries + 1 times with at least 3 attempts. With chain set, each search continues from the
        // last slot found.
        int attempt = 0;
        if (tries < 2) {
            tries = 2;
        }
        int parity = random(2);
        int lastSet = -1;
        int lastRun = -1;
        do {
            int found;
            if (attempt % 2 == parity) {
                found = _table.findSameRankIndex(card, hand, lastSet);
                if (chain) {
                    lastSet = found;
                }
                // A candidate is rejected if CafeCardsAiUtils.isRankSet holds for its group, if it
                // is the card itself, or if its group id is below minGroup or its group has fewer
                // than minSize cards.
                if (found >= 0 && CafeCardsAiUtils.isRankSet(handGroups[found], hand, handGroups)) {
                    found = -1;
                }
            } else {
                found = _table.findNearbyIndex(card, hand, gap, lastRun);
                if (chain) {
                    lastRun = found;
                }
                if (found >= 0 && CafeCardsAiUtils.isRankSet(handGroups[found], hand, handGroups)) {
                    found = -1;
                }
            }
            if (found > -1 && hand[found] == card) {
                found = -1;
            }
            if (found > -1 && handGroups[found] < minGroup) {
                found = -1;
            }
            if (found > -1 && CardDeck.countCard(handGroups[found], handGroups, 11) < minSize) {
                found = -1;
            }
            if (found >= 0) {
                return found;
            }
        } while (attempt++ < tries);
        return -1;
    }

    private boolean reconsiderKnock(int bias, boolean knock) {
        if (!knock) {
            return knock;
        }
        int partnerValue = 0;
        int looseCount = 0;
        int blockedValue = 0;
        int groupCount = 0;
        // Walks slots 0..9 of the temp arrangement. Group boundaries count groups, loose cards
        // with a same-rank or nearby partner add 5 each, and blocked groups raise blockedValue.
        for (int i = 0; i < 10; i++) {
            if (i == 0 || tempGroups[i - 1] != tempGroups[i]) {
                groupCount++;
            }
            if (tempGroups[i] == 0) {
                looseCount++;
                if (_table.findSameRankIndex(tempCards[i], tempCards, -1) >= 0) {
                    partnerValue += 5;
                }
                if (_table.findNearbyIndex(tempCards[i], tempCards, 0, -1) >= 0) {
                    partnerValue += 5;
                }
            } else {
                int size = CardDeck.countCard(tempGroups[i], tempGroups, 11);
                if (CafeCardsAiUtils.isRankSet(tempGroups[i], tempCards, tempGroups)) {
                    if (i == 0 || tempGroups[i - 1] != tempGroups[i]) {
                        if (size == 4) {
                            blockedValue += 3;
                        } else {
                            byte face = CardDeck.rankOf(tempCards[i]);
                            blockedValue += _table.rankAvailability(face, this);
                        }
                    }
                } else {
                    byte face = CardDeck.rankOf(tempCards[i]);
                    byte suit = CardDeck.suitOf(tempCards[i]);
                    if ((i == 0 || tempGroups[i - 1] != tempGroups[i])
                            && (face == 0 || _table.isCardPlayed(CardDeck.makeCard(suit, (byte) (face - 1)), this))) {
                        blockedValue += 2;
                    }
                    if ((i == 10 || tempGroups[i + 1] != tempGroups[i])
                            && (face == 12 || _table.isCardPlayed(CardDeck.makeCard(suit, (byte) (face + 1)), this))) {
                        blockedValue += 2;
                    }
                    if ((i == 0 || tempGroups[i - 1] != tempGroups[i]) && size > 4) {
                        blockedValue++;
                    }
                }
            }
        }
        int chance = partnerValue + (50 + bias * 12);
        if (declinedKnock) {
            chance += 40;
        }
        int decline;
        // With bias 10, no partners, deadwood 8, 4 groups, 2 loose cards and blockedValue 2, the
        // decline value is ((170 - 32 + 28 - 8) << 1) / 4 = 79 out of 200, clamped to 10..190.
        if ((decline = (chance - (deadwood << 2) + groupCount * 7 - ((looseCount - 1) * looseCount << 2) << 1) / (blockedValue + 2)) < 10) {
            decline = 10;
        }
        if (decline > 190) {
            decline = 190;
        }
        declinedKnock = false;
        if (random(200) < decline) {
            knock = false;
            declinedKnock = true;
        }
        return knock;
    }

    // prefers discarding cards the opponent is unlikely to use
    private void scoreDiscardSafety(int caution, byte[] hand, byte[] handGroups) {
        // The opponent is seat 1 when we are seat 0, and seat 0 otherwise.
        int opponent = _position == 0 ? 1 : 0;
        for (int n = 0; n < 11; n++) {
            byte suit = CardDeck.suitOf(hand[n]);
            byte face = CardDeck.rankOf(hand[n]);
            // With caution 8, risk is 200 and reward 210. Neighbours the opponent discarded make a
            // card safer, and neighbours they picked up make it riskier. Cards two ranks away are
            // checked only above caution 4.
            int risk = 80 + caution * 15;
            int reward = 50 + caution * 20;
            int value = 0;
            int dangerCount = 0;
            if (caution > 4) {
                if (face > 1) {
                    byte near = CardDeck.makeCard(suit, (byte) (face - 2));
                    if (_table.opponentPickedUp(opponent, near, this)) {
                        value = 0 - (risk >> 3);
                        dangerCount++;
                    }
                }
                if (face < 11) {
                    byte near = CardDeck.makeCard(suit, (byte) (face + 2));
                    if (_table.opponentPickedUp(opponent, near, this)) {
                        value -= risk >> 3;
                        dangerCount++;
                    }
                }
            }
            if (face > 0) {
                byte near = CardDeck.makeCard(suit, (byte) (face - 1));
                if (_table.opponentDiscarded(opponent, near, this)) {
                    value += reward / (dangerCount + 1);
                } else if (_table.opponentPickedUp(opponent, near, this)) {
                    value -= risk * (dangerCount + 1);
                } else if (_table.isCardPlayed(near, this)) {
                    value += reward >> 1;
                }
            }
            if (face < 12) {
                byte near = CardDeck.makeCard(suit, (byte) (face + 1));
                if (_table.opponentDiscarded(opponent, near, this)) {
                    value += reward / (dangerCount + 1);
                } else if (_table.opponentPickedUp(opponent, near, this)) {
                    value -= risk * (dangerCount + 1);
                } else if (_table.isCardPlayed(near, this)) {
                    value += reward >> 1;
                }
            }
            // Same-rank cards of other suits weigh in fully: each one the opponent discarded adds
            // 210 at caution 8.
            for (byte other = 0; other < 4; other++) {
                if (other != suit) {
                    byte near = CardDeck.makeCard(other, face);
                    if (_table.opponentDiscarded(opponent, near, this)) {
                        value += reward;
                    } else if (_table.opponentPickedUp(opponent, near, this)) {
                        value -= risk;
                    } else if (_table.isCardPlayed(near, this)) {
                        value += reward >> 1;
                    }
                }
            }
            // Positive safety is damped for grouped cards, more for larger groups, and above
            // caution 7 for cards worth more points.
            if (caution > 5 && handGroups[n] > 0 && value > 0) {
                int size;
                if ((size = CardDeck.countCard(handGroups[n], handGroups, 11)) >= 3) {
                    value = value * 10 / (10 + size * caution);
                } else {
                    value = value * 40 / (caution + 40);
                }
            }
            // Safe cards are pulled toward 1000, making them preferred discards, and risky ones
            // toward -1000 by the same amount.
            if (value > 0) {
                if (caution > 7) {
                    byte points;
                    if ((points = (byte) (face + 1)) > 10) {
                        points = 10;
                    }
                    value = value * 100 / (100 + points * 3);
                }
                rescaleScores(n, 1000, value);
            } else {
                rescaleScores(n, -1000, -value);
            }
        }
    }
}
