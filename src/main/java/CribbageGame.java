/*
 * Runs the table screen for three card-game modes that share one CardGameEngine. update() reads
 * keys through the HelpCanvas, moves a cursor, sends moves with engine.submitMove and steps the
 * engine. It then handles at most one polled engine event per call, which starts card animations,
 * status messages or result states. paint() rebuilds the card list from scratch every frame
 * through queueCard, and drawCards sorts it by depth and draws it, hiding cards that are in
 * flight. The canvas state number picks both the input branch and the layout, so update and paint
 * must agree on each state. Screen geometry is worked out once in the static block from
 * GameSettings dimensions.
 */
import java.io.DataInputStream;
import java.util.Random;

public final class CribbageGame implements GameView
{
  private HelpCanvas canvas;
  private GameSettings settings;
  /**
   * These static copies are taken once, when the class initializes, so all layout below uses the
   * GameSettings values of that moment.
   */
  private static int screenHeight = GameSettings.screenHeight;
  private static int screenWidth = GameSettings.screenWidth;
  private static int centerX = GameSettings.centerX;
  private static int centerY = GameSettings.centerY;
  private int choice;
  CardGameEngine engine = null;
  /**
   * Filled by engine.pollEvent: index 0 holds the event code, and indexes 1 and 2 hold its two
   * arguments.
   */
  private int[] eventData = new int[3];
  /**
   * Wall-clock millisecond before which update returns at once, with no repaint request, no input
   * and no events; a new deal in kind 3 sets it two seconds ahead.
   */
  private long pauseUntil = 0L;
  /**
   * Set when a hand result is shown; the next deal event (code 1) or the confirm key in a
   * hand-result state then calls startNextHand.
   */
  private boolean resetPending = false;
  private static int rankSpriteYHigh;
  private static int rankSpriteY;
  private static int rankHeight;
  private static int[] rankWidths;
  private static int[] rankOffsets;
  private static int rankInsetX;
  private static int rankInsetY;
  private static int cardAnchorX;
  private static int cardAnchorY;
  private static int animSpeed;
  private static int cardWidth;
  private static int cardHeight;
  private static int cardStep;
  private static int margin;
  private static int rowUnit;
  private static int gap;
  private static int pileY;
  private static int opponentRowY;
  private static int handRowY;
  private static int northY;
  private static int sideY;
  private static int playHandY;
  private static int southY;
  private static int westX;
  private static int middleX;
  private static int eastX;
  private static int cardBackCount;
  private static int buttonX;
  private static int buttonY;
  private static int nameWidth;
  private static int cardBackOffset = 32;
  private static int suitWidth;
  private static int suitHeight;
  private static int badgeWidth;
  private static int badgeHeight;
  private static int arrowGap;
  private static int border;
  private static int panelX;
  private static int panelY;
  private static int lineGap;
  private int cardBackIndex = 0;
  private static int seatWidth;
  private static int seatHeight;
  private static int portraitSize;
  private static int scoreOffsetY;
  private static int nameOffsetY;
  private static int bidInsetX;
  private static int bidOffsetY;
  private static int bottomSeatOffset;
  private static int sideSeatOffset;
  private static int portraitOffsetY;
  private static int portraitOffsetX;
  private static int[][] portraitFrames;
  /**
   * Kind 2 only: blocks a second card in the same trick until event 51 (trick taken) or event 1
   * (new deal) clears it.
   */
  private boolean trickPlayed = false;
  /**
   * True when the local hand arrays no longer match the engine and must be reloaded before they
   * are used again.
   */
  private boolean handDirty = false;
  /**
   * When this is still true at the end of input handling, engine.step() runs once, provided no
   * animation is active.
   */
  private boolean advanceEngine = false;
  /**
   * Makes the next newly started animation move the seat highlight to engine.leader.
   */
  private boolean leaderPending = false;
  /**
   * Eleven-byte buffers through which a rearranged hand and its group numbers are passed to
   * engine.setPlayerData.
   */
  private byte[] handBuffer = new byte[11];
  private byte[] groupBuffer = new byte[11];
  /**
   * Stops event 106 from switching to state 2108 right after the human chose the second button in
   * state 2104; it is cleared again in state 2104 and by events 100 and 101.
   */
  private boolean lockInput = false;
  /**
   * String id drawn by drawStatus while messageUntil lies in the future; a negative id draws
   * nothing.
   */
  private static int messageId;
  private static long messageUntil;
  /**
   * Zero puts the message panel at panelY; any other value is used as the panel top instead.
   */
  private static int messageY;
  /**
   * Chooses which of paint's two drawStatus passes draws the message: 1 draws it under the result
   * panels, 0 over them.
   */
  private static int messageLayer;
  /**
   * Card ids of the human hand, with -1 for an empty place; in kind 3 it has 12 entries, and index
   * 10 holds the card just drawn.
   */
  private int[] hand;
  private boolean[] selected;
  private boolean[] playable;
  private int[] lastCardIds;
  private int[] opponentHand;
  private int[] opponentGroups;
  private int[] lastThrown;
  private int[] thrownCard;
  private int southCard;
  private int westCard;
  private int northCard;
  private int eastCard;
  private int southBid;
  private int westBid;
  private int northBid;
  private int eastBid;
  private int moonShooter;
  /**
   * Indexed by card id and rebuilt by every drawCards call; true while a copy of that card is
   * flying, so its resting copy is not drawn.
   */
  private boolean[] animating;
  private int[] cardX;
  private int[] cardY;
  /**
   * Meld group per hand position in kind 3: 0 means ungrouped, a positive value is a group number
   * and a negative value marks a card laid off onto the other side's group of that absolute
   * number.
   */
  private int[] handGroups;
  /**
   * Per-frame slot arrays, indexed by the order in which queueCard was called this frame;
   * drawSelectedCard and indexOfCard read them back by that index.
   */
  private int[] slotX;
  private int[] slotY;
  private int[] slotDepth;
  /**
   * Packed slot code: the card in the low 7 bits, 128 when face up and the back style shifted left
   * by 8; -1 draws nothing and -3 draws an empty outline.
   */
  private int[] cardCodes;
  /**
   * Number of slots queued so far in the current frame; paint sets it back to 0.
   */
  private int cardCount;
  private int cursor;
  private int countCursor;
  private int selectedCount;
  private int revealDelay = 0;
  private boolean gameWon = false;
  /**
   * X centres that drawRow records for each hand position; matchCards reads them as start and
   * target points for lay-off animations.
   */
  private int[] handRowX = new int[12];
  private int[] opponentRowX = new int[12];
  private byte[] meldBuffer = null;
  private int badgeActiveColor = 13637142;
  private int badgeColor = 6684672;
  private int badgeBorderColor = 16437636;
  /**
   * Eight vertical offsets that drawPointer steps through to make the pointer bob.
   */
  private static int[] bounce;
  /**
   * Per animation slot: 0 is free, 1 ends when progress reaches 0, and 3 keeps the card at its
   * target until progress drops below -160.
   */
  private int[] animState;
  /**
   * Animation progress, which starts at 256 (start point) and counts down towards 0 (target
   * point).
   */
  private int[] animOffset;
  private int[] animCard;
  private int[] animFromX;
  private int[] animFromY;
  private int[] animToX;
  private int[] animToY;
  private boolean playerHighlighted = false;
  private boolean highlightPending = false;
  /**
   * Active animation count from the previous drawCards call, compared with the current one to
   * notice newly started animations.
   */
  private int lastAnimCount = 0;
  private boolean turnPending = false;
  private boolean trickPending = false;
  /**
   * Seat whose badge is highlighted in the four-seat modes; it moves on by one seat as each
   * animated card lands.
   */
  private int highlightedSeat = 0;
  private short[] spriteData;
  /**
   * Per player: the portrait expression frame (0 is the plain portrait) and the wall-clock time
   * after which paint resets it to 0.
   */
  private int[] expressions;
  private long[] expressionUntil;
  private int avatarIndex = -1;
  private DataInputStream[] streams = null;
  private int[] portraitImages = null;
  private int[] portraitTypes = null;
  private Random random = new Random(System.currentTimeMillis());
  private String[] playerNames = {null, null, null, null};
  private boolean[] seatHighlighted;
  /**
   * Bit n allows hint n to be shown: -1 allows all of them and 0 none; closing a hint clears its
   * bit.
   */
  private int hintMask = 0;
  /**
   * True until a hint is closed; while true, showHint adds string 171 to the tip text.
   */
  private boolean firstHint = true;
  /**
   * Nonzero while a tip is open; game input is blocked until it is closed.
   */
  private int activeHint = 0;
  /**
   * pendingHint, hintState and hintChoice record a shown hint and the state and choice it appeared
   * in, so it can be dropped once the player moves on or replayed through queuedHint.
   */
  private int pendingHint = -1;
  private int hintState = -1;
  private int hintChoice = -1;
  private int queuedHint = -1;
  private int helpScroll = 0;
  /**
   * Maps to engine strength in aiStrength: 0 gives 3, 2 gives 10 and any other value gives 7.
   */
  public int difficulty = 0;

  static
  {
    cardWidth = 11;
    cardHeight = 16;
    cardStep = 8;
    suitWidth = 11;
    suitHeight = 10;
    // Pixel widths of the thirteen rank glyphs in sprite image 8.
    rankWidths = new int[]
        {
            3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 4, 3, 4
        };
    // Each offset is the sum of the widths before it, so glyph n starts where glyph n-1 ends; for
    // example 27 + 5 = 32 for the glyph after the five-pixel one.
    rankOffsets = new int[]
        {
            0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 32, 36, 39
        };
    rankSpriteY = 20;
    rankSpriteYHigh = 26;
    rankInsetX = 1;
    rankInsetY = 1;
    rankHeight = 5;
    cardAnchorX = 7;
    cardAnchorY = 9;
    animSpeed = 9;
    badgeWidth = 14;
    badgeHeight = 9;
    arrowGap = 4;
    margin = 5;
    // The usable height is cut into five rows; with screenHeight 208, for example, unit is 40,
    // pileY is 40 + 40 + 9 + 3 = 92, opponentRowY is 92 - 40 - 5 = 47 and handRowY is 92 + 40 + 9
    // - 7 = 134.
    int unit = (screenHeight - margin) / 5;
    rowUnit = unit;
    pileY = unit + unit + cardAnchorY + 3;
    opponentRowY = pileY - rowUnit - 5;
    handRowY = pileY + rowUnit + cardAnchorY - 7;
    gap = 4;
    // The trick layout: west and east cards sit on sideY, and north and south sit 18 pixels
    // (cardAnchorY doubled) above and below it.
    sideY = (screenHeight >> 1) - margin - gap;
    northY = sideY - (cardAnchorY << 1);
    southY = sideY + (cardAnchorY << 1);
    playHandY = handRowY - 4;
    // West and east trick cards sit one card width either side of the horizontal middle.
    westX = (screenWidth >> 1) - cardWidth;
    middleX = screenWidth >> 1;
    eastX = (screenWidth >> 1) + cardWidth;
    cardBackCount = 1;
    nameWidth = 37;
    buttonX = 2;
    buttonY = screenHeight - margin - 8;
    border = 1;
    panelX = 1;
    lineGap = 1;
    panelY = 1;
    seatWidth = 42;
    seatHeight = 36;
    portraitSize = 27;
    scoreOffsetY = 4;
    nameOffsetY = 11;
    bidInsetX = 7;
    // Half the seat height, 18; drawSeatScore adds it to half the seat height, which puts score
    // badges on the seat's bottom edge.
    bidOffsetY = seatHeight >> 1;
    bottomSeatOffset = -5;
    sideSeatOffset = -20;
    // With portraitSize 27 this is 13 - 2 = 11, the distance from the seat centre to the
    // portrait's left edge.
    portraitOffsetX = (portraitSize >> 1) - 2;
    portraitOffsetY = -1;
    portraitFrames = new int[][]
        {
            {23, 26}, {38, 47}, {52, 67}, {76, 143}, {104, 202}
        };
    messageId = -1;
    messageLayer = 0;
    // Read by drawPointer with the clock shifted right by 6, so each step lasts 64 ms and one
    // cycle lasts 512 ms.
    bounce = new int[]
        {
            0, -2, -3, -4, -4, -4, -3, -2
        };
    long[] delays = {40000L, 40000L, 100000L, 90000L};
  }

  private static int seatPosX(int seat)
  {
    // Seats 0 and 2 (bottom and top), seat 4 and any unknown seat use the screen centre; seat 1
    // hugs the left edge and seat 3 the right edge.
    int x = centerX;
    switch (seat)
    {
      case 1:
        x = seatWidth >> 1;
        break;
      case 3:
        x = screenWidth - (seatWidth >> 1);
        break;
      case 4:
        x = centerX;
        break;
      default:
        break;
    }
    return x;
  }

  private static int seatPosY(int seat)
  {
    // Seat 0 sits at the bottom, seats 1 and 3 at mid-height, seat 2 at the top and seat 4 at the
    // centre; unknown seats get 0.
    int y = 0;
    switch (seat)
    {
      case 0:
        y = screenHeight + bottomSeatOffset - seatHeight;
        break;
      case 1:
      case 3:
        // The shift binds more loosely than the sums, so this is (screenHeight - 20 - 36) / 2 -
        // gap; with screenHeight 208 that gives 76 - 4 = 72.
        y = (screenHeight + sideSeatOffset - seatHeight >> 1) - gap;
        break;
      case 2:
        y = 0;
        break;
      case 4:
        y = centerY;
        break;
      default:
        break;
    }
    return y;
  }

  public CribbageGame(GameSettings gameSettings, HelpCanvas helpCanvas)
  {
    settings = gameSettings;
    canvas = helpCanvas;
    seatHighlighted = new boolean[4];
    // Single-element arrays start at -1, the value the drawing code treats as no card.
    lastCardIds = new int[2];
    lastThrown = new int[1];
    thrownCard = new int[1];
    lastCardIds[0] = -1;
    lastCardIds[1] = -1;
    lastThrown[0] = -1;
    thrownCard[0] = -1;
  }

  private void syncState(boolean resetPortraits)
  {
    // A state reset drops every status message except ids -3462 and -5747, so an old message does
    // not carry over into the new hand.
    if (messageId != -3462 && messageId != -5747)
    {
      messageUntil = 0L;
      messageId = -1;
    }
    int playerCount = -1;
    // Each mode clears its cursors and hand arrays and enters its first canvas state; nulling
    // slotX and animState makes paint and addAnim allocate fresh arrays.
    if (settings.gameMode == 3)
    {
      slotX = null;
      animState = null;
      choice = 0;
      cursor = 0;
      handDirty = false;
      hand = null;
      selected = null;
      playable = null;
      selectedCount = 0;
      revealDelay = 0;
      gameWon = false;
      lastCardIds[0] = -1;
      lastCardIds[1] = -1;
      canvas.setState(2101);
      playerCount = 2;
    }
    else if (settings.gameMode == 1)
    {
      animState = null;
      slotX = null;
      choice = 0;
      cursor = 0;
      handDirty = false;
      hand = null;
      countCursor = 0;
      moonShooter = -1;
      // Clears all four trick slots and bids so the new hand starts with an empty table.
      clearTable();
      canvas.setState(2201);
      playerCount = 4;
    }
    else if (settings.gameMode == 2)
    {
      animState = null;
      slotX = null;
      choice = 0;
      cursor = 0;
      handDirty = false;
      hand = null;
      countCursor = 0;
      moonShooter = -1;
      clearTable();
      canvas.setState(2301);
      playerCount = 4;
    }

    // playerCount stays -1 when no mode branch matched, so for mode 0 the portrait arrays are left
    // as they are.
    if (resetPortraits && playerCount > 0)
    {
      if (expressions == null)
      {
        expressions = new int[4];
        expressionUntil = new long[4];
        streams = new DataInputStream[4];
        portraitImages = new int[4];
        portraitTypes = new int[4];
      }
      // All four portraits go back to the plain frame, with no stream and no image, so
      // drawSeatName falls back to the portrait sheet.
      for (int idx = 0; idx < 4; idx++)
      {
        expressions[idx] = 0;
        expressionUntil[idx] = 0L;
        streams[idx] = null;
        portraitImages[idx] = -1;
        portraitTypes[idx] = -1;
      }
      if (spriteData == null)
      {
        spriteData = new short[]
            {
                1
            };
      }
    }
  }

  private void clearTable()
  {
    southCard = -1;
    westCard = -1;
    northCard = -1;
    eastCard = -1;
    southBid = 0;
    westBid = 0;
    northBid = 0;
    eastBid = 0;
  }

  public final void start()
  {
    // Moves to the next card back only when more than one exists; drawCardSlot reads cardBackIndex
    // for backs.
    if (cardBackCount > 1)
    {
      cardBackIndex = (cardBackIndex + 1) % cardBackCount;
    }
    syncState(true);
    int mode = settings.gameMode;
    // Mode 0 always builds a fresh engine with no player names.
    if (mode == 0)
    {
      engine = null;
      playerNames = new String[4];
      engine = new CardGameEngine(0, aiStrength());
    }
    else
    {
      // An engine of the same type is kept, so totals and characters carry over between starts;
      // otherwise a new one is built and every seat is set up again.
      if (engine == null || mode != engine.getGameType())
      {
        engine = new CardGameEngine(mode, aiStrength());
        playerNames = new String[4];
        for (int idx = 0; idx < engine.playerCount; idx++)
        {
          if (idx == 0)
          {
            engine.setCharacter(idx, -1);
            // Player 0 gets no character and string 92 as its name; the other seats get an unused
            // character, with its name at string id 79 + characterId, so character 3 maps to
            // string 82.
            setPlayerName(idx, HelpCanvas.getStringById(92));
          }
          else
          {
            engine.setCharacter(idx, engine.pickUnusedCharacter());
            setPlayerName(idx, HelpCanvas.getStringById(80 + engine.characterIds[idx] - 1));
          }
        }
        engine.resetRound();
      }
      engine.startRound();
    }
    avatarIndex = settings.avatar;
    HelpCanvas.collectGarbage();
    canvas.setPointer(-1, 7);
    canvas.setScroll(45);
    // updateHints can queue a pending hint, and pendingHint is cleared only after that call so the
    // queued copy survives.
    updateHints();
    pendingHint = -1;
  }

  private static int maxOf(int[] values)
  {
    // Returns the largest element, or -9999 for an empty array; the hand code uses it to find the
    // highest meld group number.
    int max = -9999;
    for (int idx = values.length - 1; idx >= 0; idx--)
    {
      if (values[idx] > max)
      {
        max = values[idx];
      }
    }
    return max;
  }

  private void startNextHand()
  {
    resetPending = false;
    canvas.setPointer(-1, 7);
    canvas.setScroll(45);
    // Passing false resets the hand UI and cursors but keeps the loaded portraits and expressions.
    syncState(false);
    engine.startRound();
  }

  private void clampCursor()
  {
    // Recomputes playable from engine.isValidPlay for every hand position, then moves the cursor
    // onto a playable card.
    playable = new boolean[hand.length];
    int count = 0;
    int lastValid = 0;
    int len = hand.length;
    for (int idx = 0; idx < len; idx++)
    {
      playable[idx] = engine.isValidPlay(idx);
      if (playable[idx])
      {
        count++;
        lastValid = idx;
      }
    }
    // First pulls the cursor back inside the hand if the hand got shorter.
    while (cursor >= len)
    {
      cursor--;
    }
    // If the cursor rests on an unplayable card and some card is playable, it jumps to the first
    // playable card when it lies left of the last playable one, and to the last playable card
    // otherwise; with playable places 2 and 5, cursor 3 goes to 2 and cursor 6 goes to 5.
    if (count > 0 && !playable[cursor])
    {
      if (cursor < lastValid)
      {
        for (int idx = 0; idx < len; idx++)
        {
          if (playable[idx])
          {
            cursor = idx;
            return;
          }
        }
      }
      else
      {
        for (int idx = len - 1; idx >= 0; idx--)
        {
          if (playable[idx])
          {
            cursor = idx;
            return;
          }
        }
      }
    }
  }

  private void loadHand()
  {
    // Copies the human hand from the engine and marks every card unselected and playable, so the
    // pass selection starts from zero.
    byte[] cards = engine.getHand(0);
    hand = new int[cards.length];
    selected = new boolean[cards.length];
    playable = new boolean[cards.length];
    selectedCount = 0;
    for (int idx = cards.length - 1; idx >= 0; idx--)
    {
      hand[idx] = cards[idx];
      selected[idx] = false;
      playable[idx] = true;
    }
    handDirty = false;
  }

  private void loadCards(boolean reloadPiles)
  {
    // Kind 3 hands use 12 places; places 10 and 11 are forced empty afterwards, so the drawn-card
    // place starts empty even if the copy filled it.
    hand = new int[12];
    handGroups = new int[12];
    byte[] cards = engine.getHand(0);
    byte[] groups = engine.getMeldGroups(0);
    for (int idx = 0; idx < cards.length; idx++)
    {
      hand[idx] = cards[idx];
      handGroups[idx] = groups[idx];
    }
    // When true, the two top discard ids are copied from the engine and the thrown-card marker is
    // cleared.
    if (reloadPiles)
    {
      lastThrown[0] = -1;
      lastCardIds[0] = engine.discardPile[0];
      lastCardIds[1] = engine.discardPile[1];
    }
    hand[10] = -1;
    hand[11] = -1;
    handDirty = false;
  }

  // Animates cards laid off onto the other player's melds
  private void matchCards(boolean humanLaysOff, int fromY, int toY)
  {
    // Side 0 is the human and side 1 the opponent; the row x arrays are swapped to match, so cards
    // start at the layer's own row and land on the other row.
    int side;
    if (humanLaysOff)
    {
      side = 0;
    }
    else
    {
      side = 1;
    }
    int other = 1 - side;
    byte[] groups = engine.getMeldGroups(side);
    byte[] otherGroups = engine.getMeldGroups(other);
    int[] myX = humanLaysOff ? handRowX : opponentRowX;
    int[] oppX = humanLaysOff ? opponentRowX : handRowX;
    byte[] cards = engine.getHand(side);
    int[] target = new int[12];
    int[] targetCount = new int[12];
    int[] placed = new int[12];
    // target holds, for each card, the index of the other side's card whose group it joins (-1 for
    // none); targetCount counts cards per target and placed counts those already given a spot.
    for (int idx = 0; idx < target.length; idx++)
    {
      target[idx] = -1;
      targetCount[idx] = 0;
      placed[idx] = 0;
    }
    for (int idx = 0; idx < groups.length; idx++)
    {
      // A negative group -g marks a card laid off onto the other side's group g; the empty loop
      // below finds the first card of that group.
      if (groups[idx] < 0)
      {
        int idx2;
        for (idx2 = 0; idx2 < otherGroups.length && otherGroups[idx2] != -groups[idx]; idx2++)
        {
        }
        if (idx2 < otherGroups.length)
        {
          target[idx] = idx2;
          targetCount[idx2]++;
        }
      }
    }
    for (int idx = 0; idx < groups.length; idx++)
    {
      if (target[idx] >= 0)
      {
        int idx2 = target[idx];
        int baseX = oppX[idx2];
        int x;
        // Cards sent to the same target fan out: with cardWidth 11 the step is 3 * 11 / 8 = 4
        // pixels when more than three go there, and 11 >> 1 = 5 pixels otherwise.
        if (targetCount[idx2] > 3)
        {
          x = baseX + placed[idx2] * (3 * cardWidth / 8);
        }
        else
        {
          x = baseX + placed[idx2] * (cardWidth >> 1);
        }
        placed[idx2]++;
        // Type 3 keeps each card at its target for a while after it arrives.
        addAnim(3, cards[idx], myX[idx], fromY, x, toY);
      }
    }
  }

  public final void update()
  {
    // Checked before the pause and animation returns, so this key still works while the table is
    // busy.
    if (canvas.getRightSoftLabel() == 7 && canvas.isKeyPressed(262144))
    {
      canvas.setState(1900);
    }
    if (pauseUntil > System.currentTimeMillis())
    {
      return;
    }
    canvas.requestRepaint();
    // While anything animates, input, engine steps and event polling all wait, because this return
    // comes before pollEvent; events are handled only once cards have landed.
    if (hasAnimations())
    {
      return;
    }

    try
    {
      // An expired message is cleared, and its custom position is reset so the next message uses
      // the default top.
      if (messageUntil < System.currentTimeMillis())
      {
        messageUntil = 0L;
      }
      if (messageUntil == 0L)
      {
        messageY = 0;
      }
      // In the three final-result states the confirm key leaves the game screen for state 1902.
      if ((canvas.getState() == 2112 || canvas.getState() == 2207 || canvas.getState() == 2305) && canvas.isKeyPressed(135200))
      {
        canvas.setPointer(-1, -1);
        canvas.setState(1902);
        settings.resultShown = false;
        return;
      }
      // In the three hand-result states the confirm key deals the next hand.
      if ((canvas.getState() == 2111 || canvas.getState() == 2206 || canvas.getState() == 2304) && canvas.isKeyPressed(135200))
      {
        startNextHand();
        settings.resultShown = false;
      }
      else
      {
        // A recorded hint is forgotten once the player changes state or choice in a timed state,
        // so it is not replayed later.
        if (pendingHint >= 0 && (hintState != canvas.getState() || hintChoice != choice) && HelpCanvas.isTimedState(canvas.getState()))
        {
          pendingHint = -1;
        }
        // A hint queued by updateHints is shown here, one update after it was queued.
        if (queuedHint >= 0)
        {
          showHint(queuedHint);
          queuedHint = -1;
        }

        boolean inputConsumed;
        // With a tip open, keys either close it or scroll it, and game input is skipped this
        // frame.
        if (activeHint == 0)
        {
          inputConsumed = false;
        }
        else if (canvas.isKeyPressed(921632))
        {
          // Closing clears the hint's bit in hintMask so it does not appear again; when the key
          // used to close it matches mask 4128, inputConsumed stays true so the same press does
          // not also act on the table.
          int bit = 1 << activeHint;
          hintMask &= ~bit;
          firstHint = false;
          activeHint = 0;
          inputConsumed = canvas.isKeyPressed(4128);
        }
        else
        {
          if (canvas.isKeyPressed(33024))
          {
            helpScroll++;
          }
          if (canvas.isKeyPressed(8196))
          {
            helpScroll--;
          }
          if (helpScroll < 0)
          {
            helpScroll = 0;
          }
          // Keeps the help scroll within 0 to settings.maxHelpScroll.
          if (helpScroll > settings.maxHelpScroll)
          {
            helpScroll = settings.maxHelpScroll;
          }
          inputConsumed = true;
        }

        if (!inputConsumed)
        {
          // Labelled block so state 2113 can jump straight to the engine-step check below.
          handleInput:
          {
            // State 2110 shows the end of a hand: revealDelay counts down from 10, and at 1 the
            // hands are reloaded and the lay-off animations start, with the losing side's cards
            // going onto the winner's melds.
            if (canvas.getState() == 2110)
            {
              if (revealDelay == 1)
              {
                loadCards(false);
                if (engine.isHumanWinner())
                {
                  matchCards(false, opponentRowY, handRowY + (cardHeight >> 1));
                }
                else
                {
                  matchCards(true, handRowY, opponentRowY + (cardHeight >> 1));
                }
              }
              if (revealDelay > 0)
              {
                revealDelay--;
              }
              // When the message runs out or the confirm key is pressed, the reveal becomes state
              // 2111 (hand over) unless the game is finished, a game-end event is queued or the
              // game was won, in which case it becomes state 2112.
              if (messageUntil == 0L || canvas.isKeyPressed(135200))
              {
                if (!engine.isFinished() && !engine.hasQueuedEvent(4) && !gameWon)
                {
                  messageId = 102;
                  canvas.setState(2111);
                }
                else
                {
                  messageId = 104;
                  canvas.setState(2112);
                }
                // 60 ticks of 66 ms hold the message for 3960 ms.
                setDelay(60);
                canvas.setPointer(11, -1);
                settings.resultShown = true;
                messageLayer = 0;
                resetPending = true;
              }
            }
            else
            {
              if (canvas.getState() == 2113)
              {
                // Waits for the message timer or the confirm key before the next deal.
                if (messageUntil != 0L && !canvas.isKeyPressed(135200))
                {
                  return;
                }
                startNextHand();
                settings.resultShown = false;
                canvas.setPointer(-1, 7);
                messageUntil = 0L;
                break handleInput;
              }
              // When it is not the human's turn, the else branch below sets advanceEngine so the
              // engine keeps playing for the other seats.
              if (engine.isPlayerTurn())
              {
                if (engine.gameKind == 3)
                {
                  advanceEngine = false;
                  int player = engine.currentPlayer;
                  int phase = engine.phase;
                  // State 2109 follows a discard; once the human's turn comes back it returns to
                  // pile choice with the cursor on the left pile.
                  if (canvas.getState() == 2109)
                  {
                    canvas.setState(2102);
                    cursor = 0;
                  }
                  // Pile choice: cursor 0 is the stock and 1 the discard pile, and the move is
                  // sent as submitMove(1, cursor).
                  if (canvas.getState() == 2102 || phase == 3 || phase == 2)
                  {
                    if (hand == null || handDirty)
                    {
                      loadCards(true);
                    }
                    if (canvas.isKeyPressed(16448))
                    {
                      cursor++;
                    }
                    if (canvas.isKeyPressed(65552))
                    {
                      cursor--;
                    }
                    if (cursor < 0)
                    {
                      cursor = 0;
                    }
                    if (cursor > 1)
                    {
                      cursor = 1;
                    }
                    // In phase 2, taking pile 0 leaves the canvas state unchanged and only pile 1
                    // moves to state 2103.
                    if (phase == 2)
                    {
                      if (canvas.isKeyPressed(4128))
                      {
                        choice = 1;
                        if (cursor != 0)
                        {
                          canvas.setState(2103);
                        }
                        settings.playMoveSound();
                        engine.submitMove(1, cursor);
                        advanceEngine = true;
                        // The cursor moves to place 10, where the drawn card will appear, and that
                        // place stays empty until event 104 fills it.
                        cursor = 10;
                        hand[10] = -1;
                      }
                    }
                    else if (canvas.isKeyPressed(4128))
                    {
                      canvas.setState(2103);
                      choice = 1;
                      settings.playMoveSound();
                      engine.submitMove(1, cursor);
                      advanceEngine = true;
                      cursor = 10;
                      hand[10] = -1;
                    }
                  }
                  else if (canvas.getState() == 2103 && phase == 4)
                  {
                    // Reloads the current player's hand and groups into 12 places when stale.
                    if (hand == null || handDirty)
                    {
                      hand = new int[12];
                      handGroups = new int[12];
                      byte[] cards = engine.getHand(player);
                      byte[] groups = engine.getMeldGroups(player);
                      for (int idx = 0; idx < cards.length; idx++)
                      {
                        hand[idx] = cards[idx];
                        handGroups[idx] = groups[idx];
                      }
                      handDirty = false;
                    }
                    int oldCursor = cursor;
                    if (canvas.isKeyPressed(16448))
                    {
                      cursor++;
                    }
                    if (canvas.isKeyPressed(65552))
                    {
                      cursor--;
                    }
                    if (cursor < 0)
                    {
                      cursor = 0;
                    }
                    if (cursor > 10)
                    {
                      cursor = 10;
                    }
                    int newCursor = cursor;
                    // While a card is held (choice 1), moving the cursor swaps it with its
                    // neighbour, so the card travels; holding at 3 and pressing the key for mask
                    // 16448 swaps places 3 and 4.
                    if (choice == 1)
                    {
                      int tmp = hand[oldCursor];
                      hand[oldCursor] = hand[newCursor];
                      hand[newCursor] = tmp;
                    }
                    // The key for mask 33024 with a card held opens the two-button confirm state
                    // and hint 7.
                    if (canvas.isKeyPressed(33024) && choice == 1)
                    {
                      canvas.setState(2104);
                      showHint(7);
                    }
                    // The key for mask 4128 picks up or puts down the card under the cursor;
                    // putting it down shows hint 6.
                    if (canvas.isKeyPressed(4128))
                    {
                      if (choice == 0)
                      {
                        choice = 1;
                      }
                      else
                      {
                        choice = 0;
                        showHint(6);
                      }
                    }
                  }
                  else if (canvas.getState() == 2104 && phase == 4)
                  {
                    lockInput = false;
                    if (canvas.isKeyPressed(16448))
                    {
                      choice++;
                    }
                    if (canvas.isKeyPressed(65552))
                    {
                      choice--;
                    }
                    if (choice < 0)
                    {
                      choice = 0;
                    }
                    if (choice > 1)
                    {
                      choice = 1;
                    }
                    if (canvas.isKeyPressed(8196))
                    {
                      canvas.setState(2103);
                      choice = 1;
                    }
                    else if (canvas.isKeyPressed(4128))
                    {
                      // The chosen card leaves the hand and the cards after it shift left; the
                      // engine then gets the new order with the thrown card at place 10 and group
                      // 0.
                      thrownCard[0] = hand[cursor];
                      for (int idx = cursor; idx < 10; idx++)
                      {
                        hand[idx] = hand[idx + 1];
                      }
                      for (int idx = 0; idx < 11; idx++)
                      {
                        handBuffer[idx] = (byte) hand[idx];
                        groupBuffer[idx] = (byte) handGroups[idx];
                      }
                      handBuffer[10] = (byte) thrownCard[0];
                      groupBuffer[10] = 0;
                      engine.setPlayerData(131072, player, handBuffer);
                      // Choice 1 discards with move 2 and waits in state 2109; choice 0 sends move
                      // 4, locks input so event 106 cannot jump ahead, and goes to the meld
                      // arrangement state 2107 with the cursor kept in places 0 to 9.
                      if (choice == 1)
                      {
                        settings.playMoveSound();
                        engine.submitMove(2, thrownCard[0]);
                        advanceEngine = true;
                        engine.step();
                        advanceEngine = true;
                        canvas.setState(2109);
                      }
                      else
                      {
                        lockInput = true;
                        canvas.setState(2107);
                        settings.playMoveSound();
                        engine.submitMove(4, thrownCard[0]);
                        advanceEngine = true;
                        engine.step();
                        loadCards(false);
                        advanceEngine = true;
                        if (cursor > 9)
                        {
                          cursor = 9;
                        }
                        if (cursor < 0)
                        {
                          cursor = 0;
                        }
                      }
                      choice = 0;
                    }
                  }
                  else if (canvas.getState() == 2105 || canvas.getState() == 2106)
                  {
                    // In the confirm states the second button is always selected: the key for mask
                    // 8196 goes back to arranging, and the key for mask 4128 sends the arranged
                    // cards and groups to the engine.
                    choice = 1;
                    if (canvas.isKeyPressed(8196))
                    {
                      choice = 0;
                      if (canvas.getState() == 2106)
                      {
                        canvas.setState(2108);
                      }
                      else
                      {
                        canvas.setState(2107);
                      }
                    }
                    else if (canvas.isKeyPressed(4128))
                    {
                      if (choice == 1)
                      {
                        byte[] cards = new byte[11];
                        byte[] groups = new byte[11];
                        for (int idx = 0; idx < 11; idx++)
                        {
                          cards[idx] = (byte) hand[idx];
                          groups[idx] = (byte) handGroups[idx];
                        }
                        cards[10] = -1;
                        groups[10] = 0;
                        engine.setPlayerData(131072, player, cards);
                        engine.setPlayerData(262144, player, groups);
                        advanceEngine = true;
                      }
                      choice = 0;
                      cursor = 0;
                    }
                  }
                  else if (canvas.getState() == 2107 || canvas.getState() == 2108)
                  {
                    // Meld arrangement: the cursor may not move from an ungrouped card onto a
                    // grouped one, and may leave the grouped cards only while holding one.
                    int oldCursor = cursor;
                    int currentGroup = handGroups[cursor];
                    if (canvas.isKeyPressed(16448))
                    {
                      cursor++;
                      // Moving right from ungrouped place 9 onto an ungrouped place 10 is pulled
                      // back to 9, keeping the cursor off the spare place.
                      if (currentGroup == 0 && handGroups[cursor] == 0 && cursor == 10)
                      {
                        cursor = 9;
                      }
                    }
                    if (canvas.isKeyPressed(65552))
                    {
                      cursor--;
                    }
                    if (cursor < 0)
                    {
                      cursor = 0;
                    }
                    if (cursor > 10)
                    {
                      cursor = 10;
                    }
                    if (currentGroup == 0 && handGroups[cursor] != 0)
                    {
                      cursor = oldCursor;
                    }
                    else if (currentGroup != 0 && handGroups[cursor] == 0 && choice == 0)
                    {
                      cursor = oldCursor;
                    }
                    // A held card dropped onto a different group joins that group; dropped onto an
                    // ungrouped card it starts group max + 1, capped at 3, and the cursor stays
                    // where it was, so the swap below changes nothing.
                    if (choice == 1)
                    {
                      if (handGroups[cursor] != currentGroup)
                      {
                        if (handGroups[cursor] == 0)
                        {
                          handGroups[oldCursor] = 0;
                          handGroups[oldCursor] = maxOf(handGroups) + 1;
                          if (handGroups[oldCursor] == 4)
                          {
                            handGroups[oldCursor] = 3;
                          }
                        }
                        else
                        {
                          handGroups[oldCursor] = handGroups[cursor];
                        }
                        cursor = oldCursor;
                      }
                      int newCursor = cursor;
                      int tmp = hand[oldCursor];
                      hand[oldCursor] = hand[newCursor];
                      hand[newCursor] = tmp;
                    }
                    // The key for mask 8196 on an ungrouped card jumps left to the last grouped
                    // card; this runs only when place 0 is grouped, which guarantees the loop
                    // stops.
                    if (canvas.isKeyPressed(8196) && cursor > 0 && handGroups[cursor] == 0 && choice == 0)
                    {
                      if (handGroups[0] != 0)
                      {
                        while (handGroups[cursor] == 0)
                        {
                          cursor--;
                        }
                      }
                    }
                    else if (canvas.isKeyPressed(33024) && cursor <= 9 && handGroups[cursor] != 0 && choice == 0)
                    {
                      if (handGroups[9] == 0)
                      {
                        while (handGroups[cursor] != 0)
                        {
                          cursor++;
                        }
                      }
                      else if (canvas.getState() == 2107)
                      {
                        canvas.setState(2105);
                      }
                      else
                      {
                        canvas.setState(2106);
                        choice = 1;
                      }
                    }
                    else if (canvas.isKeyPressed(8196) && handGroups[cursor] == 0 && choice == 1)
                    {
                      handGroups[cursor] = maxOf(handGroups);
                      if (handGroups[cursor] == 0)
                      {
                        handGroups[cursor] = 1;
                      }
                    }
                    else if (canvas.isKeyPressed(33024) && handGroups[cursor] != 0 && choice == 1)
                    {
                      handGroups[cursor] = 0;
                    }
                    else if (canvas.isKeyPressed(33024))
                    {
                      // Otherwise the key for mask 33024 moves from a grouped card to the first
                      // ungrouped one among places 0 to 9; on an ungrouped card, or when none
                      // exists, it opens the confirm state.
                      boolean found = false;
                      if (handGroups[cursor] != 0)
                      {
                        for (int idx = 0; idx < 10 && !found; idx++)
                        {
                          if (handGroups[idx] == 0)
                          {
                            cursor = idx;
                            found = true;
                          }
                        }
                      }
                      if (handGroups[cursor] != 0 || !found)
                      {
                        if (canvas.getState() == 2107)
                        {
                          canvas.setState(2105);
                        }
                        else
                        {
                          canvas.setState(2106);
                          choice = 1;
                        }
                      }
                    }
                    else if (canvas.isKeyPressed(4128))
                    {
                      if (choice == 0)
                      {
                        choice = 1;
                      }
                      else
                      {
                        choice = 0;
                      }
                    }

                    // Sort the hand so grouped cards sit together, then renumber the groups
                    int selectedCard = hand[cursor];
                    // sorted and sortedGroups are the live hand arrays, so the results below are
                    // written back in place.
                    int[] sorted = hand;
                    int[] sortedGroups = handGroups;
                    byte[] cardBytes = new byte[sorted.length];
                    byte[] groupBytes = new byte[sortedGroups.length];
                    for (int idx = 0; idx < sorted.length; idx++)
                    {
                      cardBytes[idx] = (byte) sorted[idx];
                    }
                    for (int idx = 0; idx < sortedGroups.length; idx++)
                    {
                      groupBytes[idx] = (byte) sortedGroups[idx];
                    }
                    // Place 10 is forced empty before sorting so the spare place never takes part.
                    cardBytes[10] = -1;
                    groupBytes[10] = 0;
                    boolean swapped;
                    do
                    {
                      swapped = false;
                      for (int idx = 1; idx < 11; idx++)
                      {
                        // Bubble pass: an empty card moves right, and a grouped card moves left
                        // past an ungrouped one or a higher group; groups [0, 2, 1] become [2, 1,
                        // 0] after one pass and [1, 2, 0] after the next.
                        if (cardBytes[idx - 1] <= -1 || cardBytes[idx] > -1 && (groupBytes[idx - 1] <= 0 && groupBytes[idx] > 0 || groupBytes[idx - 1] > groupBytes[idx] && groupBytes[idx] > 0))
                        {
                          byte card = cardBytes[idx];
                          cardBytes[idx] = cardBytes[idx - 1];
                          cardBytes[idx - 1] = card;
                          byte group = groupBytes[idx];
                          groupBytes[idx] = groupBytes[idx - 1];
                          groupBytes[idx - 1] = group;
                          swapped = true;
                        }
                      }
                    }
                    while (swapped);
                    // The first group is renumbered to 1.
                    if (groupBytes[0] > 1)
                    {
                      byte first = groupBytes[0];
                      for (int idx = 0; idx < 11; idx++)
                      {
                        if (groupBytes[idx] == first)
                        {
                          groupBytes[idx] = 1;
                        }
                      }
                    }
                    // Closes gaps in group numbers: a group more than one above its left neighbour
                    // takes neighbour + 1, together with the later cards that share its number, so
                    // [1, 3, 3, 0] becomes [1, 2, 2, 0]; values of 90 or more are left as they
                    // are.
                    for (int idx = 1; idx < 11; idx++)
                    {
                      if (groupBytes[idx] > 0 && groupBytes[idx] > groupBytes[idx - 1] + 1 && groupBytes[idx] < 90)
                      {
                        byte old = groupBytes[idx];
                        for (int elem = idx; elem < 11; elem++)
                        {
                          if (groupBytes[elem] == old)
                          {
                            groupBytes[elem] = (byte) (groupBytes[idx - 1] + 1);
                          }
                        }
                      }
                    }
                    for (int idx = 0; idx < sorted.length; idx++)
                    {
                      sorted[idx] = cardBytes[idx];
                    }
                    for (int idx = 0; idx < sortedGroups.length; idx++)
                    {
                      sortedGroups[idx] = groupBytes[idx];
                    }
                    // The cursor follows the card it was on to that card's new place after
                    // sorting.
                    for (int idx = 0; idx < hand.length; idx++)
                    {
                      if (hand[idx] == selectedCard)
                      {
                        cursor = idx;
                        break;
                      }
                    }
                  }
                }
                else if (engine.gameKind == 1)
                {
                  advanceEngine = false;
                  // Kinds 1 and 2 recompute playable on every update, so the cursor never stays on
                  // a card the engine would refuse.
                  if (hand == null || handDirty)
                  {
                    loadHand();
                  }
                  clampCursor();
                  if (canvas.getState() == 2202)
                  {
                    // The pass selection shows an empty trick.
                    southCard = -1;
                    westCard = -1;
                    northCard = -1;
                    eastCard = -1;
                    if (canvas.isKeyPressed(16448))
                    {
                      cursor++;
                    }
                    if (canvas.isKeyPressed(65552))
                    {
                      cursor--;
                    }
                    if (cursor < 0)
                    {
                      cursor = 0;
                    }
                    if (cursor > 12)
                    {
                      cursor = 12;
                    }
                    clampCursor();
                    // At most three cards can be selected, and a selected card can always be
                    // deselected.
                    if (canvas.isKeyPressed(4128) && (selectedCount < 3 || selected[cursor]))
                    {
                      selected[cursor] = !selected[cursor];
                      if (selected[cursor])
                      {
                        selectedCount++;
                      }
                      else
                      {
                        selectedCount--;
                      }
                    }
                    if (canvas.isKeyPressed(33024) && selectedCount == 3)
                    {
                      canvas.setState(2203);
                    }
                  }
                  else if (canvas.getState() == 2203)
                  {
                    if (canvas.isKeyPressed(4128))
                    {
                      // Bit n of the mask marks selected place n; places 0, 4 and 7 give 1 + 16 +
                      // 128 = 145.
                      int mask = 0;
                      int bit = 1;
                      for (int idx = 0; idx < selected.length; idx++)
                      {
                        if (selected[idx])
                        {
                          mask |= bit;
                        }
                        bit <<= 1;
                      }
                      settings.playMoveSound();
                      engine.submitMove(1, mask);
                      advanceEngine = true;
                      // The first card animation after the pass highlights the engine's leader.
                      leaderPending = true;
                      canvas.setState(2204);
                    }
                    if (canvas.isKeyPressed(8196))
                    {
                      canvas.setState(2202);
                    }
                  }
                  else if (canvas.getState() == 2204)
                  {
                    if (canvas.isKeyPressed(16448))
                    {
                      cursor++;
                    }
                    if (canvas.isKeyPressed(65552))
                    {
                      cursor--;
                    }
                    if (cursor < 0)
                    {
                      cursor = 0;
                    }
                    if (cursor > hand.length - 1)
                    {
                      cursor = hand.length - 1;
                    }
                    // Steps back off an empty place at the end of the hand.
                    if (hand[cursor] == -1)
                    {
                      cursor--;
                    }
                    clampCursor();
                    if (canvas.isKeyPressed(4128) && playable[cursor])
                    {
                      settings.playMoveSound();
                      // The move sends the hand index, not the card id, and handDirty makes the
                      // hand reload once the card has landed.
                      engine.submitMove(2, cursor);
                      advanceEngine = true;
                      canvas.setState(2204);
                      handDirty = true;
                    }
                  }
                }
                else if (engine.gameKind == 2)
                {
                  advanceEngine = false;
                  if (hand == null || handDirty)
                  {
                    loadHand();
                  }
                  clampCursor();
                  if (canvas.getState() == 2301)
                  {
                    // The bid runs from 0 to 13 and is copied into southBid each frame so the
                    // badge shows it while it is being edited.
                    if (canvas.isKeyPressed(16448))
                    {
                      countCursor++;
                    }
                    if (canvas.isKeyPressed(65552))
                    {
                      countCursor--;
                    }
                    if (countCursor < 0)
                    {
                      countCursor = 0;
                    }
                    if (countCursor > 13)
                    {
                      countCursor = 13;
                    }
                    if (canvas.isKeyPressed(33024))
                    {
                      canvas.setState(2302);
                    }
                    southBid = countCursor;
                  }
                  else if (canvas.getState() == 2302)
                  {
                    if (canvas.isKeyPressed(8196))
                    {
                      canvas.setState(2301);
                    }
                    if (canvas.isKeyPressed(4128))
                    {
                      settings.playMoveSound();
                      canvas.setState(2303);
                      engine.submitMove(1, countCursor);
                      advanceEngine = true;
                      leaderPending = true;
                    }
                  }
                  else if (canvas.getState() == 2303)
                  {
                    if (canvas.isKeyPressed(16448))
                    {
                      cursor++;
                    }
                    if (canvas.isKeyPressed(65552))
                    {
                      cursor--;
                    }
                    if (cursor < 0)
                    {
                      cursor = 0;
                    }
                    if (cursor > hand.length - 1)
                    {
                      cursor = hand.length - 1;
                    }
                    if (hand[cursor] == -1)
                    {
                      cursor--;
                    }
                    clampCursor();
                    // trickPlayed allows one card per trick until the trick-taken event clears it.
                    if (!trickPlayed && canvas.isKeyPressed(4128) && playable[cursor])
                    {
                      settings.playMoveSound();
                      engine.submitMove(2, cursor);
                      advanceEngine = true;
                      canvas.setState(2303);
                      handDirty = true;
                      trickPlayed = true;
                    }
                  }
                }
              }
              else
              {
                advanceEngine = true;
              }
            }
            // Checked again because this update may have just started animations, such as the
            // lay-offs in state 2110.
            if (advanceEngine && !hasAnimations())
            {
              engine.step();
            }
          }
        }
      }
    }
    catch (Exception exception)
    {
      // Exceptions from input handling are printed and swallowed, so event polling below still
      // runs in the same update.
      exception.printStackTrace();
    }

    if (engine.pollEvent(eventData))
    {
      // Event 998 changes a portrait expression, but only if the current one ends within 750 ms or
      // has already ended.
      if (eventData[0] == 998)
      {
        int expression = eventData[1];
        int player = eventData[2];
        long now;
        if ((now = System.currentTimeMillis()) > expressionUntil[player] - 750L)
        {
          expressions[player] = expression;
          int roll;
          if ((roll = random.nextInt()) < 0)
          {
            roll = -roll;
          }
          // Negating Integer.MIN_VALUE leaves it negative, so that one case is set to 0.
          if (roll < 0)
          {
            roll = 0;
          }
          // The expression lasts 1.5 to 4.5 seconds; a roll of 4200 gives 1500 + 1200 = 2700 ms.
          expressionUntil[player] = now + 1500L + roll % 3000;
        }
      }
      else
      {
        // Game-type-specific events: type 1 goes to onHeartsEvent, and types 2 and 3 are handled
        // inline.
        switch (engine.getGameType())
        {
          case 1:
            onHeartsEvent();
            return;
          case 2:
            // Kind 2 events: 52 shows a short message on the lower layer, 3 shows the hand result,
            // 7 and 4 show the final result (4 also records the stats), 51 sweeps the trick, 1
            // starts a deal, 50 plays a card, 300 sets a bid and 6 shows a hint.
            if (eventData[0] == 52)
            {
              messageId = 101;
              setDelay(30);
              messageLayer = 1;
            }
            if (eventData[0] == 3)
            {
              messageId = 102;
              setDelay(60);
              canvas.setState(2304);
              canvas.setPointer(11, -1);
              settings.resultShown = true;
              messageLayer = 0;
              resetPending = true;
            }
            if (eventData[0] == 7)
            {
              messageId = 103;
              setDelay(60);
              canvas.setState(2305);
              canvas.setPointer(11, -1);
              settings.resultShown = true;
              messageLayer = 0;
            }
            if (eventData[0] == 4)
            {
              messageId = 104;
              setDelay(60);
              canvas.setState(2305);
              canvas.setPointer(11, -1);
              settings.resultShown = true;
              messageLayer = 0;
              recordStat();
            }
            if (eventData[0] == 51)
            {
              trickPlayed = false;
              int x;
              int y;
              // The trick goes to the winner's slot position: seat 1 west, 2 north, 3 east and any
              // other value south.
              switch (eventData[1])
              {
                case 1:
                  x = westX;
                  y = sideY;
                  break;
                case 2:
                  x = middleX;
                  y = northY;
                  break;
                case 3:
                  x = eastX;
                  y = sideY;
                  break;
                default:
                  x = middleX;
                  y = southY;
                  break;
              }
              // All four trick cards fly from their slots to the winner's spot; the slots are then
              // cleared so only the flying copies remain.
              addAnim(1, southCard, middleX, southY, x, y);
              addAnim(1, westCard, westX, sideY, x, y);
              addAnim(1, northCard, middleX, northY, x, y);
              addAnim(1, eastCard, eastX, sideY, x, y);
              southCard = -1;
              westCard = -1;
              northCard = -1;
              eastCard = -1;
            }
            if (eventData[0] == 1)
            {
              trickPlayed = false;
              if (resetPending)
              {
                startNextHand();
              }
              // Bids reset to -1, which hides the bid badges in drawCountPanel until they are set
              // again.
              southBid = -1;
              westBid = -1;
              northBid = -1;
              eastBid = -1;
              southCard = -1;
              westCard = -1;
              northCard = -1;
              eastCard = -1;
              loadHand();
            }
            if (eventData[0] == 50)
            {
              switch (eventData[2])
              {
                case 0:
                {
                  southCard = eventData[1];
                  // The human's card flies from wherever it was drawn in the last frame, found
                  // through indexOfCard; the other seats' cards come in from the matching screen
                  // edge.
                  int slot = indexOfCard(southCard);
                  addAnim(1, southCard, slotX[slot], slotY[slot], middleX, southY);
                  loadHand();
                  clampCursor();
                  break;
                }
                case 1:
                  westCard = eventData[1];
                  addAnim(1, westCard, 0, sideY, westX, sideY);
                  break;
                case 2:
                  northCard = eventData[1];
                  addAnim(1, northCard, middleX, 0, middleX, northY);
                  break;
                case 3:
                  eastCard = eventData[1];
                  addAnim(1, eastCard, screenWidth, sideY, eastX, sideY);
                  break;
                default:
                  break;
              }
            }
            if (eventData[0] == 300)
            {
              switch (eventData[1])
              {
                case 0:
                  southBid = eventData[2];
                  break;
                case 1:
                  westBid = eventData[2];
                  break;
                case 2:
                  northBid = eventData[2];
                  break;
                case 3:
                  eastBid = eventData[2];
                  break;
                default:
                  break;
              }
            }
            if (eventData[0] == 6)
            {
              showHint(eventData[1]);
            }
            break;
          case 3:
            // Kind 3 events: 7 final result, 106 meld arrangement, 111 holding the drawn card, 104
            // card drawn, 105 card discarded, 103 match over, 108 reload, 100 to 102 messages, 3
            // and 4 hand end, 1 new deal, 6 hint.
            if (eventData[0] == 7)
            {
              messageId = 103;
              setDelay(60);
              canvas.setState(2112);
              canvas.setPointer(11, -1);
              settings.resultShown = true;
              messageLayer = 0;
            }
            // Skipped while lockInput is set, so the state 2107 entered after the human chose the
            // second button is not replaced.
            if (eventData[0] == 106 && !lockInput)
            {
              messageId = 106;
              setDelay(60);
              canvas.setState(2108);
              messageLayer = 0;
              loadCards(false);
            }
            if (eventData[0] == 111 && eventData[1] == 0)
            {
              // Returns to the throw state with the new card held at place 10.
              canvas.setState(2103);
              choice = 1;
              cursor = 10;
            }
            if (eventData[0] == 104)
            {
              // Bit 7 of the first argument clear means the card came from the stock (left pile),
              // set means from the discard pile (right pile).
              boolean stock = (eventData[1] & 0x80) == 0;
              int x = centerX + 2 * cardStep;
              if (stock)
              {
                x = centerX - 2 * cardStep;
              }
              int y = pileY;
              if (hand == null)
              {
                loadCards(false);
              }
              if (stock)
              {
                hand[10] = eventData[2];
              }
              else
              {
                hand[10] = eventData[2];
                // Taking the top discard moves the card underneath up to the top place.
                lastCardIds[0] = lastCardIds[1];
                lastCardIds[1] = -1;
              }
              // Low 7 bits of 0 mean the human drew: the card flies to the drawn-card place above
              // the hand row; with screenWidth 176 and cardStep 8 the target x is (176 + 80) / 2 -
              // 4 = 124.
              if ((eventData[1] & 0x7f) == 0)
              {
                if (eventData[2] > -1)
                {
                  addAnim(1, eventData[2], x, y, (screenWidth + 10 * cardStep >> 1) - 4, handRowY - cardHeight / 3);
                }
              }
              else
              {
                new StringBuffer().append("AI take card::").append("ERR").append(stock ? "from stock" : "from face").toString();
                if (eventData[2] > -1)
                {
                  // The opponent's card flies to the top centre, and adding 256 for a stock card
                  // gives back style 1 in drawCards, so it shows its back.
                  addAnim(1, eventData[2] + (stock ? 256 : 0), x, y, screenWidth >> 1, 0);
                }
              }
            }
            if (eventData[0] == 105)
            {
              int x = centerX + 2 * cardStep;
              int y = pileY;
              // A discard pushes the pile: the old top becomes the lower card and the new card
              // becomes the top.
              lastCardIds[1] = lastCardIds[0];
              lastCardIds[0] = eventData[1];
              if (eventData[2] == 0)
              {
                if (eventData[1] > -1)
                {
                  // The human's discard starts from its slot in the last frame; in phase 5 the
                  // hand reloads at once.
                  int slot = indexOfCard(eventData[1]);
                  addAnim(3, eventData[1], slotX[slot], slotY[slot], x, y);
                }
                if (engine.phase == 5)
                {
                  loadCards(false);
                }
              }
              else if (eventData[1] > -1)
              {
                addAnim(3, eventData[1], screenWidth >> 1, 0, x, y);
              }
            }
            if (eventData[0] == 103)
            {
              messageId = 107;
              setDelay(75);
              canvas.setState(2113);
              canvas.setPointer(11, -1);
              settings.resultShown = true;
              canvas.onGameEnd();
              messageLayer = 0;
              resetPending = true;
            }
            if (eventData[0] == 108 && eventData[1] != 0)
            {
              loadCards(false);
            }
            if (eventData[0] == 100 || eventData[0] == 101)
            {
              messageId = 121;
              setDelay(30);
              lockInput = false;
              canvas.setState(2102);
              messageLayer = 0;
              // An argument of 0 places the message over the hand row instead of at the top.
              if (eventData[1] == 0)
              {
                messageY = handRowY;
              }
            }
            if (eventData[0] == 102)
            {
              messageId = 121;
              setDelay(45);
              messageLayer = 0;
            }
            if (eventData[0] == 4)
            {
              gameWon = true;
              recordStat();
            }
            // End of hand: the message timer (300 ticks, 19.8 s) lets state 2110 run its reveal,
            // which the confirm key can end early.
            if (eventData[0] == 3 || eventData[0] == 4)
            {
              messageId = -1;
              setDelay(300);
              canvas.setState(2110);
              canvas.setPointer(11, -1);
              settings.resultShown = true;
              messageLayer = 0;
              resetPending = true;
              revealDelay = 10;
            }
            if (eventData[0] == 1)
            {
              if (resetPending)
              {
                startNextHand();
              }
              // A new deal holds the table for two seconds, then steps the engine right away.
              pauseUntil = 2000L + System.currentTimeMillis();
              canvas.setState(2102);
              handDirty = true;
              engine.step();
            }
            if (eventData[0] == 6)
            {
              showHint(eventData[1]);
            }
            return;
          default:
            break;
        }
      }
    }
  }

  private void recordStat()
  {
    // Adds one win or loss to the counters for the current game kind and saves them.
    if (engine.gameKind == 2)
    {
      if (engine.isHumanWinner())
      {
        settings.spadesWins++;
      }
      else
      {
        settings.spadesLosses++;
      }
    }
    else if (engine.gameKind == 3)
    {
      if (engine.isHumanWinner())
      {
        settings.ginWins++;
      }
      else
      {
        settings.ginLosses++;
      }
    }
    else if (engine.gameKind == 1)
    {
      if (engine.isHumanWinner())
      {
        settings.heartsWins++;
      }
      else
      {
        settings.heartsLosses++;
      }
    }
    settings.saveStats();
  }

  private int indexOfCard(int cardId)
  {
    // Scans the slot codes for the card, ignoring the face-up flag, and returns the first match or
    // 0 when none exists.
    for (int idx = 0; idx < 52; idx++)
    {
      if ((cardCodes[idx] & 0x7F) == cardId)
      {
        return idx;
      }
    }
    return 0;
  }

  private void onHeartsEvent()
  {
    // Kind 1 events: 7 and 4 final result, 52 message, 3 hand result, 202 pass exchange, 1 new
    // deal, 51 trick taken, 50 card played, 6 hint, 206 moon shooter.
    if (eventData[0] == 7)
    {
      messageId = 103;
      setDelay(60);
      canvas.setState(2207);
      canvas.setPointer(11, -1);
      settings.resultShown = true;
      messageLayer = 0;
    }
    if (eventData[0] == 52)
    {
      messageId = 105;
      setDelay(30);
      messageLayer = 1;
    }
    if (eventData[0] == 3)
    {
      messageId = 102;
      setDelay(60);
      canvas.setState(2206);
      canvas.setPointer(11, -1);
      settings.resultShown = true;
      messageLayer = 0;
      resetPending = true;
    }
    if (eventData[0] == 4)
    {
      messageId = 104;
      setDelay(60);
      canvas.setState(2207);
      messageLayer = 0;
      canvas.setPointer(11, -1);
      settings.resultShown = true;
      recordStat();
    }
    if (eventData[0] == 202)
    {
      // Passed cards fly to the receiving seat, received cards fly into the hand
      handDirty = true;
      // getHint(4) gives the seat receiving the human's pass; the three cards fly there eight
      // pixels apart.
      int seat = engine.getHint(4);
      int toX = seatPosX(seat);
      int toY = seatPosY(seat) + (seatHeight >> 1);
      addAnim(1, engine.passedCards[0][0], middleX - 8, southY, toX - 8, toY);
      addAnim(1, engine.passedCards[0][1], middleX, southY, toX, toY);
      addAnim(1, engine.passedCards[0][2], middleX + 8, southY, toX + 8, toY);
      int from = -1;
      // The loop finds the seat whose pass goes to the human; when several match, the last one
      // wins, and its three cards fly into the south area.
      for (int idx = 0; idx < 4; idx++)
      {
        if (engine.getHint(4 + idx) == 0)
        {
          from = idx;
        }
      }
      if (from > 0)
      {
        int fromX = seatPosX(from);
        int fromY = seatPosY(from) + (seatHeight >> 1);
        int row = from;
        if (from >= 4)
        {
          row -= 4;
        }
        addAnim(3, engine.passedCards[row][0], fromX - 8, fromY, middleX - 8, southY);
        addAnim(3, engine.passedCards[row][1], fromX, fromY, middleX, southY);
        addAnim(3, engine.passedCards[row][2], fromX + 8, fromY, middleX + 8, southY);
      }
    }
    if (eventData[0] == 1)
    {
      if (resetPending)
      {
        startNextHand();
      }
      southCard = -1;
      westCard = -1;
      northCard = -1;
      eastCard = -1;
      // A deal in phase 4 or 5 goes straight to trick play, and any other phase starts with the
      // pass selection.
      if (engine.phase != 5 && engine.phase != 4)
      {
        canvas.setState(2202);
      }
      else
      {
        canvas.setState(2204);
      }
      loadHand();
      int passMessage = -1;
      // Pass directions 0, 1 and 2 each get their own message, and any other direction shows none.
      if (engine.passDirection == 0)
      {
        passMessage = 122;
      }
      else if (engine.passDirection == 1)
      {
        passMessage = 123;
      }
      else if (engine.passDirection == 2)
      {
        passMessage = 124;
      }
      if (passMessage != -1)
      {
        messageId = passMessage;
        setDelay(30);
        messageLayer = 1;
      }
    }
    if (eventData[0] == 51)
    {
      int x;
      int y;
      switch (eventData[1])
      {
        case 1:
          x = westX;
          y = sideY;
          break;
        case 2:
          x = middleX;
          y = northY;
          break;
        case 3:
          x = eastX;
          y = sideY;
          break;
        default:
          x = middleX;
          y = southY;
          break;
      }
      addAnim(1, southCard, middleX, southY, x, y);
      addAnim(1, westCard, westX, sideY, x, y);
      addAnim(1, northCard, middleX, northY, x, y);
      addAnim(1, eastCard, eastX, sideY, x, y);
      southCard = -1;
      westCard = -1;
      northCard = -1;
      eastCard = -1;
    }
    if (eventData[0] == 50)
    {
      switch (eventData[2])
      {
        case 0:
        {
          southCard = eventData[1];
          int slot = indexOfCard(southCard);
          addAnim(1, southCard, slotX[slot], slotY[slot], middleX, southY);
          loadHand();
          break;
        }
        case 1:
          westCard = eventData[1];
          addAnim(1, westCard, 0, sideY, westX, sideY);
          break;
        case 2:
          northCard = eventData[1];
          addAnim(1, northCard, middleX, 0, middleX, northY);
          break;
        case 3:
          eastCard = eventData[1];
          addAnim(1, eastCard, screenWidth, sideY, eastX, sideY);
          break;
        default:
          break;
      }
      clampCursor();
    }
    if (eventData[0] == 6)
    {
      showHint(eventData[1]);
    }
    if (eventData[0] == 206)
    {
      // Stored so drawPanel can mark that player's row with string 113.
      moonShooter = eventData[1];
    }
  }

  public final void paint(Drawer drawer)
  {
    // Without image 1 a drawn background is used; otherwise the screen is filled and image 1 is
    // drawn centred, or at the top with image 2 below it.
    if (!canvas.hasImage(1))
    {
      GameSettings.drawBackground(drawer, 5287261, 1256988);
    }
    else
    {
      drawer.setColor(5136491);
      drawer.setClip(0, 0, screenWidth, screenHeight);
      drawer.fillRect(0, 0, screenWidth, screenHeight);
    }
    if (canvas.hasImage(1))
    {
      if (!canvas.hasImage(2))
      {
        drawer.drawImage(1, centerX, centerY, 3);
      }
      else
      {
        drawer.drawImage(1, 0, 0, 20);
        drawer.drawImage(2, 0, 60, 20);
      }
    }
    drawer.setColor(255);

    // Expired expressions return to the plain portrait here, at paint time.
    if (expressionUntil != null)
    {
      long now = System.currentTimeMillis();
      for (int idx = 0; idx < engine.playerCount; idx++)
      {
        if (now > expressionUntil[idx])
        {
          expressions[idx] = 0;
        }
      }
    }

    // Type 3 shows two seats, the human at the bottom and the opponent at the top; the others show
    // four seats with score badges, and type 2 adds bid badges on the other side.
    if (engine.getGameType() == 3)
    {
      drawSeatName(drawer, playerNames[0], 0, 0);
      drawSeatName(drawer, playerNames[1], 2, 1);
    }
    else
    {
      drawSeatName(drawer, playerNames[0], 0, 0);
      drawSeatName(drawer, playerNames[1], 1, 1);
      drawSeatName(drawer, playerNames[2], 2, 2);
      drawSeatName(drawer, playerNames[3], 3, 3);
      int[] scores = engine.roundScores;
      drawSeatScore(drawer, scores[0], 0, false);
      drawSeatScore(drawer, scores[1], 1, false);
      drawSeatScore(drawer, scores[2], 2, false);
      drawSeatScore(drawer, scores[3], 3, false);
      if (engine.getGameType() == 2)
      {
        int[] bids = engine.bids;
        drawSeatScore(drawer, bids[0], 0, true);
        drawSeatScore(drawer, bids[1], 1, true);
        drawSeatScore(drawer, bids[2], 2, true);
        drawSeatScore(drawer, bids[3], 3, true);
      }
    }

    // Slot arrays are allocated here when syncState has cleared them, and handGroups gets a
    // default layout.
    if (slotX == null)
    {
      slotX = new int[52];
      slotY = new int[52];
      slotDepth = new int[52];
      cardCodes = new int[52];
      handGroups = new int[]
          {
              0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 11
          };
    }
    // Slots are rebuilt each frame in draw order, so pointer slot indexes count the cards queued
    // earlier in the same frame.
    cardCount = 0;

    if (canvas.getState() == 2109)
    {
      drawRow(drawer, -1, false, false, 0, false, 0);
      drawPiles(drawer);
      drawCards(drawer);
    }
    else if (canvas.getState() == 2102)
    {
      drawRow(drawer, -1, false, false, 0, false, 0);
      drawPiles(drawer);
      drawCards(drawer);
      // The ten hand cards take slots 0 to 9, then the stock takes 10 and the two discards 11 and
      // 12, so cursor 0 points at the stock and cursor 1 at the discard position.
      drawSelectedCard(drawer, 10 + cursor);
    }
    else if (canvas.getState() == 2103)
    {
      drawRow(drawer, cursor, choice == 0, false, 0, false, 0);
      drawPiles(drawer);
      drawCards(drawer);
      if (!hasAnimations())
      {
        drawSelectedCard(drawer, cursor);
      }
      if (choice != 0)
      {
        drawButtons(drawer, choice != 0, 2);
      }
    }
    else if (canvas.getState() == 2104)
    {
      drawRow(drawer, cursor, false, false, 0, false, 0);
      drawPiles(drawer);
      drawCards(drawer);
      drawButtons(drawer, true, choice);
    }
    else if (canvas.getState() == 2107)
    {
      drawRow(drawer, cursor, choice == 0, true, 0, false, 0);
      drawCards(drawer);
      drawSelectedCard(drawer, cursor);
      drawCountButton(drawer, false, 0);
    }
    else if (canvas.getState() == 2105)
    {
      drawRow(drawer, cursor, true, true, 0, false, 0);
      drawCards(drawer);
      drawCountButton(drawer, true, choice);
    }
    else if (canvas.getState() == 2106)
    {
      drawRow(drawer, -1, true, true, opponentRowY, true, 0);
      drawRow(drawer, cursor, true, true, 0, false, 0);
      drawCards(drawer);
      drawCountButton(drawer, true, choice);
    }
    else if (canvas.getState() == 2108)
    {
      drawRow(drawer, -1, choice == 0, true, opponentRowY, true, 0);
      // The opponent row is queued first, so the human card under the cursor sits at that many
      // slots plus the cursor.
      int cardCountCopy = cardCount;
      drawRow(drawer, cursor, choice == 0, true, 0, false, 0);
      drawCards(drawer);
      drawSelectedCard(drawer, cursor + cardCountCopy);
      drawCountButton(drawer, false, 0);
    }
    else if (canvas.getState() == 2110)
    {
      drawRow(drawer, -1, true, true, opponentRowY, true, 0);
      drawRow(drawer, -1, true, true, 0, false, -1);
      drawCards(drawer);
    }

    if (canvas.getState() == 2301)
    {
      drawCountPanel(drawer, southBid, westBid, northBid, eastBid, true);
      drawHand(drawer, playable, null);
      drawCards(drawer);
      drawNextButton(drawer, false);
    }
    else if (canvas.getState() == 2302)
    {
      drawCountPanel(drawer, southBid, westBid, northBid, eastBid, false);
      drawHand(drawer, playable, null);
      drawCards(drawer);
      drawNextButton(drawer, true);
    }
    else if (canvas.getState() == 2303)
    {
      int trickCardCount = 0;
      if (southCard != -1)
      {
        trickCardCount++;
      }
      if (westCard != -1)
      {
        trickCardCount++;
      }
      if (northCard != -1)
      {
        trickCardCount++;
      }
      if (eastCard != -1)
      {
        trickCardCount++;
      }
      drawSlots(drawer, southCard, westCard, northCard, eastCard);
      drawHand(drawer, playable, null);
      drawCards(drawer);
      // Trick cards are queued before the hand, so with two cards on the table and cursor 3 the
      // pointer uses slot 5.
      drawSelectedCard(drawer, trickCardCount + cursor);
    }
    else if (canvas.getState() == 2202)
    {
      int trickCardCount = 0;
      if (southCard != -1)
      {
        trickCardCount++;
      }
      if (westCard != -1)
      {
        trickCardCount++;
      }
      if (northCard != -1)
      {
        trickCardCount++;
      }
      if (eastCard != -1)
      {
        trickCardCount++;
      }
      drawSlots(drawer, southCard, westCard, northCard, eastCard);
      drawHand(drawer, playable, selected);
      drawCards(drawer);
      if (selectedCount == 3)
      {
        drawButton(drawer, false);
      }
      drawSelectedCard(drawer, trickCardCount + cursor);
    }
    else if (canvas.getState() == 2203)
    {
      drawSlots(drawer, southCard, westCard, northCard, eastCard);
      drawHand(drawer, playable, selected);
      drawCards(drawer);
      drawButton(drawer, true);
    }
    else if (canvas.getState() == 2204)
    {
      int trickCardCount = 0;
      if (southCard != -1)
      {
        trickCardCount++;
      }
      if (westCard != -1)
      {
        trickCardCount++;
      }
      if (northCard != -1)
      {
        trickCardCount++;
      }
      if (eastCard != -1)
      {
        trickCardCount++;
      }
      drawSlots(drawer, southCard, westCard, northCard, eastCard);
      drawHand(drawer, playable, null);
      drawCards(drawer);
      drawSelectedCard(drawer, trickCardCount + cursor);
    }
    else
    {
      settings.setFont(0);
      settings.drawString(drawer, "Unknown ccGameState", 0, screenHeight, 20);
    }

    // Layer-1 messages are drawn before the result panels and layer-0 messages after them, so the
    // two layers stack differently.
    drawStatus(drawer, 1);
    if (canvas.getState() == 2305 || canvas.getState() == 2112 || canvas.getState() == 2207)
    {
      drawPanel(drawer);
    }
    if (canvas.getState() == 2304 || canvas.getState() == 2111 || canvas.getState() == 2206 || canvas.getState() == 2113)
    {
      drawPanel(drawer);
    }
    drawStatus(drawer, 0);
    // The help text is drawn last, over everything else.
    if (engine != null && activeHint != 0)
    {
      settings.drawHelp(drawer, helpScroll);
      drawer.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  private static void setDelay(int tick)
  {
    // One tick is 66 ms, so 30 ticks last 1980 ms.
    messageUntil = System.currentTimeMillis() + tick * 66;
  }

  private void drawStatus(Drawer drawer, int pass)
  {
    if (messageLayer != pass)
    {
      return;
    }
    if (messageUntil != 0L && messageId >= 0)
    {
      // The panel is one font line plus six border widths high, with a white frame around a
      // coloured fill.
      int height = canvas.getResourceHeight(0) + border * 6;
      int y = panelY;
      if (messageY != 0)
      {
        y = messageY;
      }
      drawer.setColor(16777215);
      drawer.fillRect(panelX, y, screenWidth - (panelX << 1), height);
      drawer.setColor(8063241);
      drawer.fillRect(panelX + border, y + border, screenWidth - (panelX + border << 1), height - (border << 1));
      drawer.setColor(16777215);
      settings.setFont(0);
      settings.drawString(drawer, HelpCanvas.getStringById(messageId), centerX, y + (height >> 1), 3);
    }
  }

  private void drawCards(Drawer drawer)
  {
    // Reset every frame; only cards animated in this call are marked as flying.
    animating = new boolean[52];
    if (cardX == null)
    {
      cardX = new int[52];
      cardY = new int[52];
    }
    if (animState != null)
    {
      int active = 0;
      boolean anyAnimation = false;
      for (int idx = 0; idx < 52; idx++)
      {
        if (animState[idx] != 0)
        {
          anyAnimation = true;
          active++;
          // A target of (0, 0) means the card lands wherever it was queued this frame; the last
          // matching slot is used.
          if (animToX[idx] == 0 && animToY[idx] == 0)
          {
            int card = animCard[idx] & 0x7f;
            for (int slot = 0; slot < cardCodes.length; slot++)
            {
              if (card == (cardCodes[slot] & 0x7f))
              {
                animToX[idx] = slotX[slot];
                animToY[idx] = slotY[slot];
              }
            }
          }
          int progress = animOffset[idx];
          int speed = animSpeed;
          // Speed grows with the engine's event queue: 9 when it is empty, 13 with one event and
          // 18 with more.
          switch (engine.getQueueSize())
          {
            case 0:
              break;
            case 1:
              speed = speed * 3 >> 1;
              break;
            default:
              speed <<= 1;
              break;
          }
          // Cards move faster through the middle of their path
          if (progress < 224 && progress >= 64)
          {
            // Progress drops by 4 × speed between 224 and 64 and by 2 × speed outside that band;
            // at speed 9 it goes 256, 238, 220, 184, 148, 112, 76, 40, 22, 4, -14.
            animOffset[idx] = progress - (speed << 2);
          }
          else
          {
            animOffset[idx] = progress - (speed << 1);
          }
          // Back style comes from the card's upper bits, and lerp holds the card at its target
          // once progress is negative.
          queueCard(drawer, lerp(animFromX[idx], animToX[idx], animOffset[idx]), lerp(animFromY[idx], animToY[idx], animOffset[idx]), animCard[idx],
              true, animCard[idx] > 0 ? animCard[idx] >> 8 : 0, 400);
          animating[0xff & animCard[idx]] = true;
          if (animState[idx] == 1)
          {
            if (animOffset[idx] <= 0)
            {
              animState[idx] = 0;
              active--;
            }
          }
          else if (animState[idx] == 3 && animOffset[idx] < -160)
          {
            animState[idx] = 0;
            active--;
          }
        }
      }
      // All animations finished this frame: a kind-1 hand reloads, the highlight moves to the next
      // seat (and to the human when one was pending), or it goes to the trick winner after a
      // sweep.
      if (anyAnimation && active == 0)
      {
        if ((hand == null || handDirty) && engine.gameKind == 1)
        {
          loadHand();
          clampCursor();
          handDirty = false;
        }
        if (turnPending)
        {
          highlightedSeat++;
          if (highlightedSeat == engine.playerCount)
          {
            highlightedSeat = 0;
          }
          if (highlightPending)
          {
            highlightPending = false;
            playerHighlighted = true;
          }
          turnPending = false;
        }
        if (trickPending)
        {
          highlightedSeat = engine.trickWinner;
          trickPending = false;
        }
      }
      // A first new animation marks a turn change and may move the highlight to the leader; four
      // at once means a trick sweep, so the winner is highlighted.
      if (active > lastAnimCount)
      {
        if (active == 1)
        {
          turnPending = true;
          if (leaderPending)
          {
            leaderPending = false;
            highlightedSeat = engine.leader;
          }
        }
        if (active == 4)
        {
          trickPending = true;
          highlightedSeat = engine.trickWinner;
        }
      }
      lastAnimCount = active;
    }

    // Stable bubble sort of slot indexes by depth, so lower depths are drawn first and equal
    // depths keep their queue order.
    int[] sortIndex = new int[52];
    for (int idx = 0; idx < cardCount; idx++)
    {
      sortIndex[idx] = idx;
    }
    boolean swapped = true;
    while (swapped)
    {
      swapped = false;
      for (int idx = 0; idx < cardCount - 1; idx++)
      {
        if (slotDepth[sortIndex[idx]] > slotDepth[sortIndex[idx + 1]])
        {
          int tmp = sortIndex[idx + 1];
          sortIndex[idx + 1] = sortIndex[idx];
          sortIndex[idx] = tmp;
          swapped = true;
        }
      }
    }
    for (int idx = 0; idx < cardCount; idx++)
    {
      int slot = sortIndex[idx];
      int cardId;
      // A card that is flying is drawn only from its deeper flying copy (depth 400), which hides
      // its resting copy; empty and outline codes always go to drawCardSlot.
      if ((cardId = cardCodes[slot]) != -1 && cardId != -3 && cardId != -2)
      {
        if (!animating[cardId & 0x7f])
        {
          drawCardSlot(drawer, slot);
        }
        else if (slotDepth[slot] > 200)
        {
          drawCardSlot(drawer, slot);
        }
      }
      else
      {
        drawCardSlot(drawer, slot);
      }
    }
  }

  private void drawPanel(Drawer drawer)
  {
    // A results table with a header line and one line per row, in a white frame.
    int numRows = 2;
    int[] scores = engine.roundScores;
    int[] totals = engine.totalScores;
    String[] names;
    (names = new String[]
        {
            "", "", "", ""
        })[0] = HelpCanvas.getStringById(92);
    if (engine.getGameType() == 3)
    {
      scores = engine.roundScores;
      names[1] = playerNames[1];
      names[2] = "";
      names[3] = "";
    }
    else if (engine.getGameType() == 2)
    {
      names[1] = playerNames[2];
      names[2] = playerNames[1];
      names[3] = playerNames[3];
      scores = engine.roundDeltas;
      numRows = 4;
    }
    else if (engine.getGameType() == 1)
    {
      names[1] = playerNames[1];
      names[2] = playerNames[2];
      names[3] = playerNames[3];
      numRows = 4;
    }
    settings.setFont(0);
    int lineSize = canvas.getResourceHeight(0) + lineGap;
    // With a font 10 pixels high and lineGap 1, lineSize is 11 and four rows give 5 × 11 + 2 + 2 =
    // 59 pixels.
    int height = (numRows + 1) * lineSize + ((lineGap << 1) + (border << 1));
    int y = panelY + lineSize + border * 6;
    int x1 = panelX + border * 3;
    int x3 = screenWidth - (panelX + border * 3);
    int x2 = centerX;
    drawer.setColor(16777215);
    drawer.fillRect(panelX, y, screenWidth - (panelX << 1), height);
    drawer.setColor(8063241);
    drawer.fillRect(panelX + border, y + border, screenWidth - (panelX + border << 1), height - (border << 1));
    drawer.setColor(16777215);
    int yItem = y + lineGap;
    settings.drawString(drawer, HelpCanvas.getStringById(engine.getGameType() == 2 ? 109 : 112), x1, yItem, 20);
    settings.drawString(drawer, HelpCanvas.getStringById(110), x2, yItem, 17);
    settings.drawString(drawer, HelpCanvas.getStringById(111), x3, yItem, 24);
    yItem += lineSize + lineGap;
    // Totals are right-aligned half a column-title width left of the right edge, so they line up
    // under that title.
    int halfTitle = canvas.getResourceWidth(0, HelpCanvas.getStringById(111)) >> 1;
    for (int row = 0; row < numRows; row++)
    {
      int player = row;
      if (engine.getGameType() == 2)
      {
        player = row >> 1;
      }
      settings.setFont(0);
      settings.drawString(drawer, names[row], x1, yItem, 20);
      if (engine.getGameType() != 2 || (row & 1) == 0)
      {
        String scoreText = new StringBuffer().append("").append(scores[player]).toString();
        if (engine.getGameType() == 1 && row == moonShooter)
        {
          scoreText = new StringBuffer().append(scoreText).append(" ").append(HelpCanvas.getStringById(113)).toString();
        }
        settings.drawString(drawer, scoreText, x2, yItem, 17);
        settings.drawString(drawer, new StringBuffer().append("").append(totals[player]).toString(), x3 - halfTitle, yItem, 24);
      }
      yItem += lineSize;
    }
  }

  private void drawHand(Drawer drawer, boolean[] faceUp, boolean[] raised)
  {
    if (hand == null)
    {
      return;
    }
    int count = 0;
    for (int idx = 0; idx < hand.length; idx++)
    {
      if (hand[idx] != -1)
      {
        count++;
      }
    }
    // Cards are spaced cardStep apart and centred on the count of non-empty cards; 13 cards at
    // step 8 on a 176-pixel screen start at 36, so the first centre is 40.
    int width = cardStep * count;
    for (int idx = 0; idx < hand.length; idx++)
    {
      int y = playHandY;
      if (raised != null && raised[idx])
      {
        y -= cardHeight / 3;
      }
      if (hand[idx] != -1)
      {
        // The playable array is passed as the face-up flag, so unplayable cards get the grey fill
        // while still showing suit and rank.
        queueCard(drawer, (screenWidth - width >> 1) + cardStep * idx + (cardStep >> 1), y, hand[idx], faceUp[idx], 0, 1);
      }
    }
  }

  private void drawSlots(Drawer drawer, int south, int west, int north, int east)
  {
    if (south != -1)
    {
      queueCard(drawer, middleX, southY, south, true, 0, 1);
    }
    if (west != -1)
    {
      queueCard(drawer, westX, sideY, west, true, 0, 1);
    }
    if (north != -1)
    {
      // The north card is drawn 12 pixels lower than northY.
      queueCard(drawer, middleX, northY + 12, north, true, 0, 1);
    }
    if (east != -1)
    {
      queueCard(drawer, eastX, sideY, east, true, 0, 1);
    }
  }

  private void drawLabel(Drawer drawer, int x, int y, String label, boolean active)
  {
    // Draws a rounded badge centred on x, y with its text centred one pixel lower and to the
    // right.
    int left = x - (badgeWidth >> 1);
    int top = y - (badgeHeight >> 1);
    drawer.setColor(active ? badgeActiveColor : badgeColor);
    drawer.fillRoundRect(left, top, badgeWidth, badgeHeight, badgeHeight / 3, badgeHeight / 3);
    drawer.setColor(badgeBorderColor);
    drawer.drawRoundRect(left, top, badgeWidth, badgeHeight, badgeHeight / 3, badgeHeight / 3);
    settings.drawString(drawer, label, x + 1, y + 1, 3);
  }

  private void drawCountPanel(Drawer drawer, int south, int west, int north, int east, boolean editing)
  {
    // Bids are shown around the centre, and -1 hides a badge.
    if (hand != null && hand.length != 0)
    {
      int x = centerX;
      int y = centerY;
      settings.setFont(0);
      if (west != -1)
      {
        drawLabel(drawer, x - cardWidth - 1, y - (cardHeight >> 1), new StringBuffer().append("").append(west).toString(), true);
      }
      if (north != -1)
      {
        drawLabel(drawer, x, y - cardHeight - 1, new StringBuffer().append("").append(north).toString(), true);
      }
      if (east != -1)
      {
        drawLabel(drawer, x + cardWidth + 1, y - (cardHeight >> 1), new StringBuffer().append("").append(east).toString(), true);
      }
      if (south != -1)
      {
        int southY = y + 1;
        drawLabel(drawer, x, southY, new StringBuffer().append("").append(south).toString(), true);
        // The shift binds after the sum, so the offset is 1 + 18 / 2 = 10, and the arrows sit just
        // outside the south badge.
        int offset = 1 + (arrowGap + badgeWidth >> 1);
        GameSettings.drawArrow(drawer, x - offset - 1, southY, 1, editing);
        GameSettings.drawArrow(drawer, x + offset, southY, 3, editing);
        if (editing)
        {
          drawPointer(drawer, x, y - 4);
        }
      }
      drawer.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  private void drawPiles(Drawer drawer)
  {
    // In phase 2 the stock is drawn as an empty outline; otherwise as a card back.
    if (engine.phase == 2)
    {
      queueCard(drawer, centerX - 2 * cardStep, pileY, -3, false, 0, 1);
    }
    else
    {
      queueCard(drawer, centerX - 2 * cardStep, pileY, 0, true, 1, 1);
    }
    int x = centerX + 2 * cardStep;
    int y = pileY;
    // The lower discard is queued first so the top discard is drawn over it.
    queueCard(drawer, x, y, lastCardIds[1], true, 0, 1);
    queueCard(drawer, x, y, lastCardIds[0], true, 0, 1);
  }

  private void drawRow(Drawer drawer, int selectedIndex, boolean flat, boolean grouped, int rowY, boolean opponent, int groupShift)
  {
    // Lays out one kind 3 row: selectedIndex is raised unless flat, grouped spaces cards by meld
    // group, a rowY of 0 means the default hand row, and opponent reads engine hand 1.
    int[] rowX = this.handRowX;
    int[] cards = this.hand;
    int[] groups = this.handGroups;
    if (opponent)
    {
      rowX = opponentRowX;
      opponentHand = new int[12];
      opponentGroups = new int[12];
      byte[] handBytes = engine.getHand(1);
      byte[] groupBytes = engine.getMeldGroups(1);
      for (int idx = 0; idx < handBytes.length; idx++)
      {
        opponentHand[idx] = handBytes[idx];
        opponentGroups[idx] = groupBytes[idx];
      }
      cards = opponentHand;
      groups = opponentGroups;
    }
    if (cards == null)
    {
      return;
    }
    // Ten cards, or eleven when a card is selected in an ungrouped layout, so the drawn card at
    // place 10 is shown.
    int count = 10;
    if (selectedIndex >= 0 && !grouped)
    {
      count = 11;
    }
    // With cardWidth 11 and cardStep 8 the extra gap between groups is 11 - 8 + 1 = 4.
    int groupGap = cardWidth - cardStep + (cardWidth >> 3);
    if (!grouped)
    {
      groupGap = 0;
    }
    int maxGroup = 0;
    int ungrouped = 0;
    for (int idx = 0; idx < count; idx++)
    {
      int group;
      if ((group = groups[idx]) == 0)
      {
        ungrouped++;
      }
      if (group > maxGroup)
      {
        maxGroup = group;
      }
    }
    if (rowY == 0 && !grouped && maxGroup > 0)
    {
      maxGroup--;
    }
    int groupCount = maxGroup + 1;
    // Cards overlap by cardStep except the last of each group, which shows its full width; ten
    // ungrouped cards give 9 × 8 + 11 = 83 pixels.
    int width = (count - groupCount) * cardStep + cardWidth * groupCount + maxGroup * (groupGap - cardStep);
    int placed = 0;
    int lastX = 0;
    int lastY = 0;
    int left;
    if ((left = screenWidth - width >> 1) < 0)
    {
      left = 0;
    }
    int startX = left + (cardWidth >> 1);
    for (int idx = 0; idx < count; idx++)
    {
      int group;
      int x;
      if ((group = groups[idx]) >= 0)
      {
        // Outside the grouped human layout, ungrouped cards are placed after the last group.
        if (group == 0 && (rowY != 0 || !grouped))
        {
          group = maxGroup + 1;
        }
        if (opponent)
        {
          group--;
        }
        x = startX + idx * cardStep + (group + groupShift) * groupGap;
      }
      else
      {
        // Laid-off cards (negative group) get an x far left of the screen, so only their lay-off
        // animation shows them.
        x = group << 10;
        if (opponent)
        {
          x |= 1;
        }
      }
      // In the grouped human layout ungrouped cards pack against the right edge; three of them on
      // a 176-pixel screen sit at 141, 149 and 157.
      if (rowY == 0 && group == 0 && grouped)
      {
        x = screenWidth - cardWidth - cardStep * (ungrouped - placed);
        placed++;
      }
      int y = handRowY;
      // In the arrangement states grouped cards rise to the pile row, and the last one is
      // remembered for the placeholder.
      if ((canvas.getState() == 2107 || canvas.getState() == 2105 || canvas.getState() == 2108 && !opponent || canvas.getState() == 2106) && groups[idx] != 0)
      {
        y = pileY;
        lastX = x;
        lastY = y;
      }
      if (grouped && lastX == 0)
      {
        lastX = x;
        lastY = pileY;
      }
      if (rowY > 0)
      {
        y = rowY;
      }
      if (idx == selectedIndex && !flat)
      {
        y -= cardHeight / 3;
      }
      boolean faceUp = true;
      // A grouped card is greyed unless its whole group has more than two cards and forms a valid
      // meld.
      if ((canvas.getState() == 2105 || canvas.getState() == 2107 || canvas.getState() == 2108 && !opponent) && groups[idx] > 0)
      {
        faceUp = false;
        if (meldBuffer == null)
        {
          meldBuffer = new byte[11];
        }
        int meldSize = 0;
        for (int idx2 = 0; idx2 < count; idx2++)
        {
          if (groups[idx] == groups[idx2])
          {
            meldBuffer[meldSize++] = (byte) cards[idx2];
          }
        }
        if (meldSize > 2)
        {
          faceUp = CardGameEngine.isValidMeld(meldBuffer, meldSize);
        }
      }
      // Once the reveal in state 2110 has counted down, laid-off cards are left out of the row.
      if (canvas.getState() != 2110 || revealDelay > 0 || groups[idx] >= 0)
      {
        queueCard(drawer, x, y, cards[idx], faceUp, 0, 1);
      }
      if (rowX != null)
      {
        rowX[idx] = x;
      }
    }
    // An outline at depth 200 after the last grouped card marks where a new group can start, shown
    // only while there are fewer than three groups.
    if (!opponent && maxGroup < 3 && lastY + lastX != 0)
    {
      queueCard(drawer, lastX + groupGap + cardStep, lastY, -3, true, 0, 200);
    }
  }

  private static int lerp(int from, int to, int progress)
  {
    int p = progress;
    if (progress < 0)
    {
      p = 0;
    }
    // Progress 256 gives from and 0 gives to; from 0 to 100 at 128 gives -100 × 128 / 256 + 100 =
    // 50.
    return (from - to) * p / 256 + to;
  }

  private void drawSoftButton(Drawer drawer, int x, int y, boolean selected, int textId, boolean mirrored)
  {
    if (mirrored)
    {
      // Mirroring reflects the button to the right edge.
      x = screenWidth - x - (canvas.imageWidth(10) >> 1);
    }
    int halfWidth = canvas.imageWidth(10) >> 1;
    int height = canvas.imageHeight(10);
    // Image 10 holds two halves side by side; the clip shows one half, the right half when
    // selected with a pointer above it, the left half otherwise.
    if (selected)
    {
      drawPointer(drawer, x + (halfWidth >> 1), y - height);
      drawer.setClip(x, y - height, halfWidth, height);
      drawer.drawImage(10, x - halfWidth, y, 36);
    }
    else
    {
      drawer.setClip(x, y - height, halfWidth, height);
      drawer.drawImage(10, x, y, 36);
    }
    settings.drawString(drawer, HelpCanvas.getStringById(textId), x + (halfWidth >> 1), y - (height >> 1), 3);
    drawer.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawButtons(Drawer drawer, boolean active, int selectedButton)
  {
    int x = buttonX;
    canvas.imageWidth(10);
    settings.setFont(0);
    // Both buttons use the same x, and the second is mirrored to the right side.
    drawSoftButton(drawer, x, buttonY, active && selectedButton == 0, 114, false);
    drawSoftButton(drawer, x, buttonY, active && selectedButton == 1, 115, true);
  }

  private void drawButton(Drawer drawer, boolean selected)
  {
    settings.setFont(0);
    drawSoftButton(drawer, buttonX, buttonY, selected, 116, false);
  }

  private void drawNextButton(Drawer drawer, boolean selected)
  {
    settings.setFont(0);
    drawSoftButton(drawer, buttonX, buttonY, selected, 117, false);
  }

  private void drawCountButton(Drawer drawer, boolean active, int selectedButton)
  {
    settings.setFont(0);
    int x = screenWidth - buttonX;
    // The button is right-aligned buttonX pixels from the right edge.
    drawSoftButton(drawer, x - (canvas.imageWidth(10) >> 1), buttonY, active && selectedButton == 1, 118, false);
  }

  private void drawSelectedCard(Drawer drawer, int slot)
  {
    if (engine.isPlayerTurn())
    {
      // The pointer is shown only on the human's turn, four pixels in from the slot's left edge at
      // its top.
      drawPointer(drawer, slotX[slot] + 4, slotY[slot]);
    }
  }

  // Draws the bouncing selection pointer
  private void drawPointer(Drawer drawer, int x, int y)
  {
    // Falls back to two green triangles when image 16 is missing.
    int pointerY = y + bounce[7 & (int) (System.currentTimeMillis() >> 6)];
    if (canvas.hasImage(16))
    {
      drawer.drawImage(16, x, pointerY, 33);
      return;
    }
    drawer.setColor(65280);
    drawer.fillTriangle(x, pointerY, x + 4, pointerY - 4, x - 4, pointerY - 4);
    drawer.fillTriangle(x, pointerY, x + 2, pointerY - 4 - 4, x - 2, pointerY - 4 - 4);
  }

  // Queues a card for drawing; the low 7 bits are the card, bit 7 marks face up, higher bits the back style
  private void queueCard(Drawer drawer, int x, int y, int card, boolean faceUp, int backStyle, int depth)
  {
    // Slots store the top-left corner, the centre minus the card anchor.
    int left = x - cardAnchorX;
    int top = y - cardAnchorY;
    int code = card;
    // Ids above 255 lose their back-style bits here, and the backStyle argument supplies them
    // again; card 5 + 256, face up with style 1, packs to 5 + 128 + 256 = 389.
    if (code > 255)
    {
      code &= 0xff;
    }
    // Allocated here too, because paint can queue cards before the first drawCards call.
    if (animating == null)
    {
      animating = new boolean[52];
      cardX = new int[52];
      cardY = new int[52];
    }
    slotX[cardCount] = left;
    slotY[cardCount] = top;
    slotDepth[cardCount] = depth;
    if (code > -1)
    {
      cardX[code] = left;
      cardY[code] = top;
    }
    // Only real cards get the face-up bit; -3 stays a negative code.
    if (faceUp && code > -1)
    {
      code += 128;
    }
    cardCodes[cardCount] = code + (backStyle << 8);
    cardCount++;
  }

  private void drawCardSlot(Drawer drawer, int idx)
  {
    int cardCode;
    if ((cardCode = cardCodes[idx]) == -1)
    {
      return;
    }
    int px = slotX[idx];
    int py = slotY[idx];
    boolean faceUp = (cardCode & 0x80) == 128;
    int suit;
    int rank;
    // Code -3 becomes suit 4, rank 4, which draws only a grey outline.
    if (cardCode == -3)
    {
      suit = 4;
      rank = 4;
      faceUp = true;
    }
    else
    {
      int backStyle = cardCode >> 8;
      int card;
      if ((suit = CardDeck.suitOf((byte) (card = cardCode & 0x7f))) != -1)
      {
        // Maps the deck's suit order to the sprite columns.
        suit = (new int[]
            {
                2, 1, 3, 0
            })[suit & 3];
      }
      rank = CardDeck.rankOf((byte) card);
      // Any back style draws the card back instead of the face.
      if (backStyle > 0)
      {
        if (cardBackCount > 1)
        {
          rank = cardBackIndex;
        }
        else
        {
          rank = 0;
        }
        suit = 4;
      }
    }
    if (suit == 4)
    {
      if (rank == 4)
      {
        drawer.setColor(13421772);
        drawer.drawRect(px, py, cardWidth, cardHeight);
      }
      else if (cardBackOffset < 0)
      {
        drawer.setColor(16711680);
        drawer.fillRect(px, py, cardWidth, cardHeight);
        drawer.setColor(16777215);
        drawer.drawRect(px, py, cardWidth, cardHeight);
      }
      else
      {
        drawer.setClip(px - 1, py - 1, cardWidth + 2, cardHeight + 2);
        drawer.drawImage(8, px, py - cardBackOffset, 20);
      }
    }
    else
    {
      // Face-up cards get a white fill and others a grey fill, but both show suit and rank.
      drawer.setColor(faceUp ? 16777215 : 10526880);
      drawer.fillRect(px, py, cardWidth, cardHeight);
      drawer.setColor(11974326);
      drawer.drawRect(px, py, cardWidth, cardHeight);
      // The suit icon is clipped from image 8 at column suit × 11, along the card's bottom edge.
      int suitOffset = suitWidth * suit;
      int suitX = px + (cardWidth - suitWidth >> 1) + 1;
      int suitY = py + (cardHeight - suitHeight);
      drawer.setClip(suitX, suitY, suitWidth, suitHeight);
      drawer.drawImage(8, suitX - suitOffset, suitY, 20);
      int subX = rankOffsets[rank];
      int subY = rankSpriteY;
      // Suits 0 and 1 use the rank glyph row at y 20 and suits 2 and 3 the row at y 26.
      if (suit > 1)
      {
        subY = rankSpriteYHigh;
      }
      int rankX = px + rankInsetX;
      int rankY = py + rankInsetY;
      drawer.setClip(rankX, rankY, rankWidths[rank], rankHeight);
      drawer.drawImage(8, rankX - subX, rankY - subY, 20);
    }
    drawer.setClip(0, 0, screenWidth, screenHeight);
  }

  private void addAnim(int type, int card, int fromX, int fromY, int toX, int toY)
  {
    if (animState == null)
    {
      animState = new int[52];
      animCard = new int[52];
      animOffset = new int[52];
      animFromX = new int[52];
      animFromY = new int[52];
      animToX = new int[52];
      animToY = new int[52];
    }
    int idx;
    // Takes the first free slot; when slots 0 to 50 are busy, slot 51 is overwritten.
    for (idx = 0; idx < 51 && animState[idx] != 0; idx++)
    {
    }
    animOffset[idx] = 256;
    animState[idx] = type;
    animCard[idx] = card;
    animFromX[idx] = fromX;
    animFromY[idx] = fromY;
    animToX[idx] = toX;
    animToY[idx] = toY;
    // A card flying to the top clears the human highlight, and any move downward while nothing is
    // highlighted makes the next landing highlight the human.
    if (toY == 0)
    {
      playerHighlighted = false;
    }
    if (!playerHighlighted && toY > 0)
    {
      highlightPending = true;
    }
  }

  private boolean hasAnimations()
  {
    if (animState == null)
    {
      return false;
    }
    for (int idx = 0; idx < 52; idx++)
    {
      if (animState[idx] != 0)
      {
        return true;
      }
    }
    return false;
  }

  public final void releaseImages()
  {
    // Unloads images 17 to 20.
    for (int idx = 17; idx <= 20; idx++)
    {
      canvas.unloadImage(idx);
    }
  }

  private void setPlayerName(int player, String name)
  {
    // Only seats 0 to 3 are stored, and names are clipped to 37 pixels in font 0.
    if (player >= 0 && player <= 3)
    {
      if (name == null)
      {
        playerNames[player] = null;
        return;
      }
      playerNames[player] = canvas.clipString(name, 0, nameWidth);
    }
  }

  private void drawSeatScore(Drawer drawer, int score, int seat, boolean isBidPanel)
  {
    int x = seatPosX(seat);
    int y = seatPosY(seat);
    int labelX;
    // Scores sit to the left of the seat centre and bids to the right, on the seat's bottom edge.
    if (isBidPanel)
    {
      labelX = x + ((seatWidth >> 1) - bidInsetX);
    }
    else
    {
      labelX = x - ((seatWidth >> 1) - bidInsetX);
    }
    // -999 is shown as a blank badge.
    String text = score != -999 ? new StringBuffer().append("").append(score).toString() : " ";
    int labelY = y + ((seatHeight >> 1) + bidOffsetY);
    settings.setFont(2);
    drawLabel(drawer, labelX - 1, labelY, text, seatHighlighted[seat]);
  }

  private void drawSeatName(Drawer drawer, String name, int seat, int player)
  {
    if (portraitImages == null)
    {
      return;
    }
    if (name == null)
    {
      name = " ";
    }
    int x = seatPosX(seat);
    int y = seatPosY(seat);
    int character;
    // Kind 3 highlights the human seat when playerHighlighted is set and the opponent otherwise;
    // the trick modes highlight highlightedSeat.
    if (seat < 4)
    {
      if (engine.gameKind == 3)
      {
        if (playerHighlighted)
        {
          seatHighlighted[player] = player == 0;
        }
        else
        {
          seatHighlighted[player] = player != 0;
        }
      }
      else
      {
        seatHighlighted[player] = player == highlightedSeat;
      }
      // Image 4 is the highlighted frame; without it the highlight is a white rectangle behind
      // image 3.
      if (canvas.getImage(4) == null)
      {
        if (canvas.getImage(3) != null)
        {
          if (seatHighlighted[player])
          {
            int w = canvas.imageWidth(3);
            int h = canvas.imageHeight(3);
            drawer.setColor(16777215);
            drawer.fillRect(x - (w >> 1), y, w, h);
          }
          drawer.drawImage(3, x, y + (seatHeight >> 1), 3);
        }
      }
      else
      {
        int image;
        if (seatHighlighted[player])
        {
          image = 4;
        }
        else
        {
          image = 3;
        }
        drawer.drawImage(image, x, y + (seatHeight >> 1), 3);
      }
      settings.setFont(0);
      settings.drawString(drawer, name, x, y + seatHeight - nameOffsetY, 3);
      settings.setFont(2);
      settings.drawString(drawer, String.valueOf(engine.totalScores[player]), x, y + seatHeight - scoreOffsetY, 3);
      character = engine.characterIds[player];
    }
    else
    {
      character = -1;
    }
    int portraitY = y + portraitOffsetY;
    int portraitX = x - portraitOffsetX;
    if (portraitImages[player] >= 0)
    {
      if (portraitTypes[player] <= 2)
      {
        // Expression frames are 21 × 22 cells in image 13, three per row; frame 5 comes from (21,
        // 22).
        if (expressions[player] > 0)
        {
          int frame = expressions[player];
          // These shifts centre the cell in the first portrait frame size, moving it 1 pixel right
          // and 2 pixels down.
          int frameX = portraitX - (21 - portraitFrames[0][0] >> 1);
          int frameY = portraitY - (22 - portraitFrames[0][1] >> 1);
          int srcX = (frame - 1) % 3 * 21;
          int srcY = (frame - 1) / 3 * 22;
          drawer.setClip(frameX, frameY, 21, 22);
          drawer.drawImage(13, frameX - srcX, frameY - srcY, 20);
        }
        else
        {
          drawer.drawImage(portraitImages[player], portraitX, portraitY, 20);
        }
      }
      else
      {
        int image = portraitImages[player];
        int expression = expressions[player];
        // Composes three sprite layers: base at 0, expression at 12 + expression × 6 and a top
        // layer at 6, each entry being six shorts.
        drawSprite(drawer, portraitX, portraitY, 0, null, image);
        drawSprite(drawer, portraitX, portraitY, 12 + expression * 6, null, image);
        drawSprite(drawer, portraitX, portraitY, 6, null, image);
        drawer.setClip(0, 0, screenWidth, screenHeight);
      }
    }
    else
    {
      int portrait = -1;
      // The human uses sheet cell avatar + 12, and characters 1 to 12 use cells 0 to 11; a cell
      // with no portrait shows "?".
      if (character == -1)
      {
        if (avatarIndex >= 0)
        {
          portrait = avatarIndex + 12;
        }
      }
      else if (character >= 1 && character <= 12)
      {
        portrait = character - 1;
      }
      if (portrait >= 0)
      {
        // The sheet has six 24 × 23 cells per row, so character 8 (cell 7) is row 1, column 1.
        int row = portrait / 6;
        int col = portrait % 6;
        // Shifts the 24 × 23 cell by -1 horizontally and +1 vertically to centre it in the first
        // portrait frame size.
        int px = portraitX + (portraitFrames[0][0] - 24 >> 1);
        int py = portraitY + (portraitFrames[0][1] - 23 >> 1);
        drawer.setClip(px, py, 24, 23);
        drawer.drawImage(15, px - col * 24, py - row * 23, 20);
      }
      else
      {
        int w = portraitFrames[0][0];
        canvas.drawTextAt(drawer, 3, "?", portraitX + (w >> 1), portraitY, 17);
      }
      drawer.setClip(0, 0, screenWidth, screenHeight);
    }
    drawer.setClip(0, 0, screenWidth, screenHeight);
  }

  private static void drawSprite(Drawer drawer, int anchorX, int anchorY, int idx, short[] data, int image)
  {
    short x2 = data[idx];
    short y2 = data[idx + 1];
    short width = data[idx + 2];
    short height = data[idx + 3];
    short px = data[idx + 4];
    short py = data[idx + 5];
    // Reads source x, y, width, height and a clip origin from six shorts, and draws the image so
    // source point (x2, y2) lands on the anchor, clipped to the width × height area.
    int newX = anchorX + (px - x2);
    int newY = anchorY + (py - y2);
    drawer.setClip(newX, newY, width, height);
    drawer.drawImage(image, newX - px, newY - py, 20);
  }

  final void updateHints()
  {
    // Hints start disabled; each kind needs its own settings.hintFlags bit (2 for kind 3, 8 for
    // kind 2, 4 for kind 1), and any other kind enables them all.
    hintMask = 0;
    if (engine == null)
    {
      return;
    }
    if (engine.gameKind == 3 && (settings.hintFlags & 2) == 0)
    {
      return;
    }
    if (engine.gameKind == 2 && (settings.hintFlags & 8) == 0)
    {
      return;
    }
    if (engine.gameKind == 1 && (settings.hintFlags & 4) == 0)
    {
      return;
    }
    firstHint = true;
    hintMask = -1;
    // A hint recorded before the reset is queued again so update shows it.
    if (pendingHint >= 0)
    {
      queuedHint = pendingHint;
      pendingHint = -1;
    }
  }

  private void showHint(int hint)
  {
    if (engine != null && this.activeHint == 0)
    {
      // Hint 0 ignores the mask; any other hint needs its bit in hintMask.
      if (hint != 0 && (hintMask & 1 << hint) == 0)
      {
        return;
      }
      System.currentTimeMillis();
      this.activeHint = hint;
      pendingHint = hint;
      hintState = canvas.getState();
      hintChoice = choice;
      helpScroll = 0;
      String hintText = null;
      // Text ids: kind 1 uses 148 + hint, kind 2 uses the same for hints 1 to 4 and 155 + hint
      // from 5 up, and kind 3 uses 135 + hint, so hint 7 there is string 142.
      switch (engine.gameKind)
      {
        case 1:
          hintText = HelpCanvas.getStringById(149 + this.activeHint - 1);
          break;
        case 2:
          if (this.activeHint <= 4)
          {
            hintText = HelpCanvas.getStringById(149 + this.activeHint - 1);
            break;
          }
          hintText = HelpCanvas.getStringById(160 + this.activeHint - 5);
          break;
        case 3:
          hintText = HelpCanvas.getStringById(136 + this.activeHint - 1);
          break;
        default:
          break;
      }
      if (hintText == null)
      {
        return;
      }
      // String 170 is put before the text, and string 171 after it while no hint has yet been
      // closed.
      String text = new StringBuffer().append(HelpCanvas.getStringById(170)).append(hintText).toString();
      if (firstHint)
      {
        text = new StringBuffer().append(text).append(HelpCanvas.getStringById(171)).toString();
      }
      // The tip anchors at seven eighths of the width and at an eighth of the width from the top;
      // a 176-pixel screen gives (154, 22).
      int x = 7 * screenWidth / 8;
      int y = screenWidth >> 3;
      settings.showTip(text, x, y, 24);
    }
  }

  private int aiStrength()
  {
    // Engine strength: 3 for difficulty 0, 10 for difficulty 2 and 7 for any other value.
    switch (difficulty)
    {
      case 0:
        return 3;
      case 2:
        return 10;
      default:
        return 7;
    }
  }
}
