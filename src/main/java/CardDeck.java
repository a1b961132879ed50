/*
 * Cards are bytes 0 to 51 holding suit * 13 + rank, with rank 0 the ace and 12 the king, and -1
 * marks an empty slot. Static helpers decode, count, search and sort hands in this form; an
 * instance owns a 52-byte deck dealt downward from topIndex and rearranged with its own Random.
 * initDeck must run before fillDeck, and fillDeck before drawing or shuffling.
 */
import java.util.Random;

public abstract class CardDeck
{

    static
    {
        char suits[] = {
            'S', 'D', 'C', 'H'
        };
        char ranks[] = {
            'A', '2', '3', '4', '5', '6', '7', '8', '9', 'T', 
            'J', 'Q', 'K'
        };
    }

    CardDeck()
    {
        cards = null;
        topIndex = -1;
        deckSize = -1;
        random = new Random();

        logTagged(this, "CLASS_ID=CardsUtils instantiating");
    }

    /**
     * -1 passes through; card 25 gives rank 12.
     */
    static final byte rankOf(byte card)
    {
        if(card == -1)
            return -1;
        else
            return (byte)(card % 13);
    }

    /**
     * Ranks the ace high: card 13 gives 13, card 25 gives 12.
     */
    static final byte displayRank(byte card)
    {
        if(card <= -1)
            return -1;
        card %= 13;
        return card != 0 ? card : 13;
    }

    static final byte suitOf(byte card)
    {
        if(card <= -1)
            return -1;
        else
            return (byte)(card / 13);
    }

    /**
     * Accepts 13 as the ace too, so makeCard(2, 13) gives 26.
     */
    static final byte makeCard(byte suit, byte rank)
    {
        if(rank == 13)
            rank = 0;
        return (byte)(suit * 13 + rank);
    }

    /**
     * rankCounts needs 14 entries and suitCounts 4; thirteen slots are scanned and -1 skipped.
     * Copying the ace count into slot 13 lets the ace be counted after the king as well as before
     * the two.
     */
    static final void countSuits(byte cards[], int count, int rankCounts[], int suitCounts[])
    {
        for(int j = 0; j <= 13; j++)
            rankCounts[j] = 0;

        for(int k = 0; k < 4; k++)
            suitCounts[k] = 0;

        for(int l = 0; l < 13; l++)
            if(cards[l] > -1)
            {
                rankCounts[rankOf(cards[l])]++;
                suitCounts[suitOf(cards[l])]++;
            }

        rankCounts[13] = rankCounts[0];
    }

    /**
     * -1 when the card is not among the first count entries.
     */
    static final int indexOfCard(byte card, byte cards[], int count)
    {
        for(int j = 0; j < count; j++)
            if(cards[j] == card)
                return j;

        return -1;
    }

    static final int countCard(byte value, byte values[], int count)
    {
        int matches = 0;
        for(int k = 0; k < 11; k++)
            if(values[k] == value)
                matches++;

        return matches;
    }

    static final void sortByRank(byte cards[], int count, boolean unused)
    {
        boolean swapped;
        do
        {
            swapped = false;
            for(int j = 0; j < 10;)
            {
                // Bubble sort over the first 11 slots: empty slots sink to the end and cards order
                // by rank, ace first; equal ranks keep their order.
                boolean outOfOrder = cards[j] <= -1 && cards[j + 1] > -1 ? true : cards[j + 1] > -1 && rankOf(cards[j]) > rankOf(cards[j + 1]);
                if(outOfOrder)
                {
                    byte card = cards[j];
                    cards[j] = cards[j + 1];
                    cards[j + 1] = card;
                    swapped = true;
                }
                j++;
            }

        } while(swapped);
    }

    /**
     * Descending suit, then descending rank within a suit; aceLow ranks with rankOf so aces end
     * each suit, otherwise displayRank puts them first. Empty slots, with suit -1, move to the
     * end.
     */
    static final void sortBySuit(byte cards[], int count, boolean aceLow)
    {
        boolean swapped;
        do
        {
            swapped = false;
            for(int j = 0; j < count - 1;)
            {
                byte suit = suitOf(cards[j]);
                byte nextSuit = suitOf(cards[j + 1]);
                boolean rankOutOfOrder;
                if(aceLow)
                    rankOutOfOrder = suit == nextSuit && rankOf(cards[j]) < rankOf(cards[j + 1]);
                else
                    rankOutOfOrder = suit == nextSuit && displayRank(cards[j]) < displayRank(cards[j + 1]);
                if(suit < nextSuit || rankOutOfOrder)
                {
                    byte card = cards[j];
                    cards[j] = cards[j + 1];
                    cards[j + 1] = card;
                    swapped = true;
                }
                j++;
            }

        } while(swapped);
    }

    final void initDeck()
    {
        deckSize = 52;
        cards = new byte[deckSize];
    }

    final void fillDeck()
    {
        for(int i = 0; i < 52; i++)
            cards[i] = (byte)i;

        // The last array entry is dealt first.
        topIndex = deckSize - 1;
    }

    final byte drawCard()
    {
        // -1 once the deck is exhausted.
        if(topIndex < 0)
            return -1;
        byte card = cards[topIndex];
        topIndex--;
        return card;
    }

    final void reverseHalves(int count)
    {
        // Values 50 to 99 out of 0 to 99 make this a half chance; it then reverses the first count
        // cards in place.
        if(nextRandom(100) > 49)
        {
            int back = count - 1;
            for(int k = 0; k < count / 2; k++)
            {
                byte card = cards[k];
                cards[k] = cards[back];
                cards[back] = card;
                back--;
            }

        }
    }

    final void shuffleSegment(int passes, int maxLength, int count)
    {
        // Keeps blocks below half the deck; for 52 cards maxLength is at most 25.
        if(maxLength > count / 2 - 1)
            maxLength = count / 2 - 1;
        for(int pass = 0; pass < passes; pass++)
        {
            // A block starting in the second half (26 to 51 for 52 cards), 1 to maxLength - 1 long
            // and trimmed at the end, is swapped card by card into a random spot in the first
            // half.
            int start = nextRandom(count / 2) + count / 2;
            int length = nextRandom(maxLength - 1) + 1;
            if(start + length > count)
                length = count - start;
            int target = nextRandom(count / 2);
            // A single pass uses a longer block starting near the middle, swapped to the front:
            // count 52, maxLength 25 and drawn length 10 give length 17, spread 7 and start 25 to
            // 31.
            if(passes == 1)
            {
                length = (length + maxLength) / 2;
                int spread = count / 2 - length - 2;
                if(spread < 1)
                    spread = 1;
                start = count / 2 - 1 + nextRandom(spread);
                target = 0;
            }
            for(int source = start; source < start + length;)
            {
                byte card = cards[source];
                cards[source] = cards[target];
                cards[target] = card;
                source++;
                target++;
            }

        }
    }

    public final int nextRandom(int bound)
    {
        int value = random.nextInt();
        // Negating Integer.MIN_VALUE leaves it negative, so the second check clamps it to 0; the
        // result lies in 0 to bound - 1.
        if(value < 0)
            value = -value;
        if(value < 0)
            value = 0;
        return value % bound;
    }

    public final void setSeed(long seed)
    {
        random.setSeed(seed);
    }

    public static void logClass(Object source, String message)
    {
        ( new StringBuffer()).append(source.toString()).append(": ").append(message).toString();
    }

    public static void logTagged(Object source, String message)
    {
        ( new StringBuffer()).append(source.toString()).append(": ").append(message).toString();
    }

    private byte cards[];
    /**
     * -1 until fillDeck runs; indexes the next card to deal.
     */
    protected int topIndex;
    protected int deckSize;
    private Random random;

}
