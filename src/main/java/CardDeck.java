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

    static final byte rankOf(byte byte0)
    {
        if(byte0 == -1)
            return -1;
        else
            return (byte)(byte0 % 13);
    }

    static final byte displayRank(byte byte0)
    {
        if(byte0 <= -1)
            return -1;
        byte0 %= 13;
        byte byte1 = byte0 != 0 ? byte0 : 13;
        return byte1;
    }

    static final byte suitOf(byte byte0)
    {
        if(byte0 <= -1)
            return -1;
        else
            return (byte)(byte0 / 13);
    }

    static final byte makeCard(byte byte0, byte byte1)
    {
        if(byte1 == 13)
            byte1 = 0;
        return (byte)(byte0 * 13 + byte1);
    }

    static final void countSuits(byte abyte0[], int i, int ai[], int ai1[])
    {
        for(int j = 0; j <= 13; j++)
            ai[j] = 0;

        for(int k = 0; k < 4; k++)
            ai1[k] = 0;

        for(int l = 0; l < 13; l++)
            if(abyte0[l] > -1)
            {
                ai[rankOf(abyte0[l])]++;
                ai1[suitOf(abyte0[l])]++;
            }

        ai[13] = ai[0];
    }

    static final int indexOfCard(byte byte0, byte abyte0[], int i)
    {
        for(int j = 0; j < i; j++)
            if(abyte0[j] == byte0)
                return j;

        return -1;
    }

    static final int countCard(byte byte0, byte abyte0[], int i)
    {
        int j = 0;
        for(int k = 0; k < 11; k++)
            if(abyte0[k] == byte0)
                j++;

        return j;
    }

    static final void sortByRank(byte abyte0[], int i, boolean flag)
    {
        boolean flag1;
        do
        {
            flag1 = false;
            for(int j = 0; j < 10;)
            {
                boolean flag2 = abyte0[j] <= -1 && abyte0[j + 1] > -1 ? true : abyte0[j + 1] > -1 && rankOf(abyte0[j]) > rankOf(abyte0[j + 1]);
                if(flag2)
                {
                    byte byte0 = abyte0[j];
                    abyte0[j] = abyte0[j + 1];
                    abyte0[j + 1] = byte0;
                    flag1 = true;
                }
                j++;
            }

        } while(flag1);
    }

    static final void sortBySuit(byte abyte0[], int i, boolean flag)
    {
        boolean flag1;
        do
        {
            flag1 = false;
            for(int j = 0; j < i - 1;)
            {
                byte byte0 = suitOf(abyte0[j]);
                byte byte1 = suitOf(abyte0[j + 1]);
                boolean flag2;
                if(flag)
                    flag2 = byte0 == byte1 && rankOf(abyte0[j]) < rankOf(abyte0[j + 1]);
                else
                    flag2 = byte0 == byte1 && displayRank(abyte0[j]) < displayRank(abyte0[j + 1]);
                if(byte0 < byte1 || flag2)
                {
                    byte byte2 = abyte0[j];
                    abyte0[j] = abyte0[j + 1];
                    abyte0[j + 1] = byte2;
                    flag1 = true;
                }
                j++;
            }

        } while(flag1);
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

        topIndex = deckSize - 1;
    }

    final byte drawCard()
    {
        if(topIndex < 0)
            return -1;
        byte byte0 = cards[topIndex];
        topIndex--;
        return byte0;
    }

    final void reverseHalves(int i)
    {
        if(nextRandom(100) > 49)
        {
            int j = i - 1;
            for(int k = 0; k < i / 2; k++)
            {
                byte byte0 = cards[k];
                cards[k] = cards[j];
                cards[j] = byte0;
                j--;
            }

        }
    }

    final void shuffleSegment(int i, int j, int k)
    {
        if(j > k / 2 - 1)
            j = k / 2 - 1;
        for(int l = 0; l < i; l++)
        {
            int i1 = nextRandom(k / 2) + k / 2;
            int j1 = nextRandom(j - 1) + 1;
            if(i1 + j1 > k)
                j1 = k - i1;
            int k1 = nextRandom(k / 2);
            if(i == 1)
            {
                j1 = (j1 + j) / 2;
                int l1 = k / 2 - j1 - 2;
                if(l1 < 1)
                    l1 = 1;
                i1 = k / 2 - 1 + nextRandom(l1);
                k1 = 0;
            }
            for(int i2 = i1; i2 < i1 + j1;)
            {
                byte byte0 = cards[i2];
                cards[i2] = cards[k1];
                cards[k1] = byte0;
                i2++;
                k1++;
            }

        }
    }

    public final int nextRandom(int i)
    {
        int j = random.nextInt();
        if(j < 0)
            j = -j;
        if(j < 0)
            j = 0;
        return j % i;
    }

    public final void setSeed(long l)
    {
        random.setSeed(l);
    }

    public static void logClass(Object obj, String s)
    {
        ( new StringBuffer()).append(obj.toString()).append(": ").append(s).toString();
    }

    public static void logTagged(Object obj, String s)
    {
        ( new StringBuffer()).append(obj.toString()).append(": ").append(s).toString();
    }

    private byte cards[];
    protected int topIndex;
    protected int deckSize;
    private Random random;

}
