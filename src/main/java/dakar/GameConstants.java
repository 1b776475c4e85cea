/*
 * Holds the game's shared constant data as interface fields, so any class that implements it, such
 * as SpriteSheet, can use them without qualifying the names. The fields group Spanish interface
 * text and menu labels, color values, sprite size, palette and alpha tables, direction bit flags,
 * key numbers, glyph widths and many plain numeric settings. The size, palette and alpha tables
 * come in two forms that SpriteSheet reads: one entry shared by every frame, or one entry per
 * frame. Arrays are positional, so inserting or reordering entries shifts every later one, and
 * parallel tables must keep their lengths in step.
 */
package dakar;

public abstract interface GameConstants
{
  /**
   * Each message is found by its position. Some texts repeat, such as "error enviando" at indexes
   * 20 and 28, so equal text does not mean equal index.
   */
  public static final String[] messages = { "Continuar", "Menu", "Cargando", "Volver", "Borrar", "Records", "Controles", " ", "Tiempo agotado", "\u00a1final de etapa!", "Ok", "completado", "Nombre de usuario", "Introduce tu nombre", "Nuevo Record!", "No", "Si", "enviando record...", "registrando usuario...", "error registrando", "error enviando", "Quieres enviar record", "al torneo Dakar 2004?", "record enviado!", "tu nueva puntuacion:", "tu record en", "nexafon:", " puntos", "error enviando", "Password", "Introduce password" };

  /**
   * Three menus with five, two and three items, kept in row order. menuDefaults has one entry per
   * row.
   */
  static final String[][] menuItems = { { "records>", "controles>", "jugar>", "opciones>", "salir>" }, { "sonido", "menu>" }, { "1 jugador>", "2 jugadores>", "menu>" } };

  static final int[] colorsPrimary = { -1165788, -16742194, -9591905 };
  static final int[] colorsSecondary = { -1165788, -16742194, -1199343 };

  /**
   * Labels are looked up by position. Index 12 is an empty string that holds its place, so
   * removing it would shift every later label.
   */
  static final String[] labels = { "jugador 1", "jugador 2", "cpu", "\u00a1 record de etapa !", "\u00a1 record del raid !", "eliminado", "\u00a1 Enhorabuena !", "(pulsa una tecla)", "Clas. final", "Posiciones", " del raid", "Etapa ", "", "jugador ", "\u00a1 preparado !", "raid", "tiempo:", "\u00a1 bien hecho,", "bienvenido(s) a Dakar !", "Raid" };
  /**
   * Index 0 is the "no" text and index 1 the "si" text, so an off/on setting maps straight to 0/1.
   */
  static final String[] checkOptions = { " no>", " si>" };

  /**
   * Nine help pages. The first two are general, and each of the other seven starts with a title
   * line, then a blank line, then a description. Pages have four to six lines, so code that draws
   * them cannot assume a fixed count.
   */
  static final String[][] helpTexts = { { "MOVIMIENTO", "6 : Derecha", "4 : Izquierda", "5 : Freno", "El acelerador es", "automatico." }, { "Completa las", "etapas en el", "limite de tiempo.", "Consejo: recoge", "los iconos que", "necesites." }, { "FUEL", "", "Repone tu nivel", "de combustible." }, { "PINCHAZO", "", "Repara el gasto", "de neumaticos." }, { "REPARACION", "", "Arregla las", "averias debidas", "a accidentes." }, { "SUPER FUEL", "", "Evita el gasto", "de fuel durante", "un tiempo." }, { "ANTI-PINCHAZOS", "", "Impide todo", "pinchazo durante", "un tiempo." }, { "ANTI-AVERIAS", "", "Hace el coche", "invulnerable en", "los accidentes." }, { "TIEMPO EXTRA", "", "Segundos extra", "para completar", "la etapa." } };

  static final int[] scoreThresholds = { 100500, 117800, 150100, 154700, 523100 };
  static final byte stateIdle = 0;
  static final byte stateRunning = 1;
  static final byte statePaused = 2;
  static final byte modeZero = 0;
  static final byte modeOne = 1;
  static final byte modeTwo = 2;
  static final byte modeThree = 3;
  static final byte modeFour = 4;
  static final byte modeFive = 5;
  /**
   * Has one value per menu row: 2 for the five-item first row and 0 for the other two, each a
   * valid index into its row.
   */
  static final byte[] menuDefaults = { 2, 0, 0 };
  static final short screenHalfWidth = 188;
  static final short hudMarginTen = 10;
  static final byte hudMarginThirty = 30;

  public static final byte spacingFour = 4;
  public static final byte offsetZero = 0;
  public static final byte blockSixteen = 16;
  public static final byte panelHeight38 = 38;
  public static final byte iconSize14 = 14;

  public static final byte textHeight14 = 14;
  public static final short panelWidth168 = 168;
  public static final short screenWidth168 = 168;
  public static final short barHeight40 = 40;
  public static final short borderFour = 4;

  public static final short laneWidth174 = 174;
  public static final short tileSize64 = 64;
  public static final byte paddingTwelve = 12;
  public static final byte paddingEight = 8;
  public static final byte paddingSix = 6;

  public static final short iconSize64 = 64;
  public static final int frameDelayEight = 8;
  public static final int tickEight = 8;
  public static final byte stepTwo = 2;
  public static final int spriteWidth96 = 96;

  public static final int spriteHeight96 = 96;
  public static final short boxSize64 = 64;
  public static final int cellFour = 4;
  public static final int cellEight = 8;
  public static final int mapWidth384 = 384;

  public static final int mapWidth768 = 768;
  public static final int roadOffsetForty = 40;
  public static final int lapCountFive = 5;
  public static final long maskHighNibbles = 251658240L;
  public static final long maskMidNibbles = 3840L;

  public static final long maskLowMidBits = 4608L;
  public static final long maskTopBits = 1006632960L;
  public static final long maskLowBits = 15360L;
  public static final short bitMask2559 = 2559;
  public static final byte alphaThirtyTwo = 32;

  public static final short speedTen = 10;
  public static final short speedSix = 6;
  public static final short speedFour = 4;
  public static final short colorBits22528 = 22528;
  public static final short colorBits7168 = 7168;

  public static final byte shiftFour = 4;
  public static final byte shiftSixteen = 16;
  public static final short timeLimit405 = 405;
  public static final short scoreStepForty = 40;

  public static final short distanceLimit650 = 650;
  public static final short distanceLimit250 = 250;
  public static final short distanceLimit150 = 150;
  public static final short distanceLimit200 = 200;
  public static final short distanceLimitTwo200 = 200;

  public static final short carFrameCount21 = 21;
  public static final short startOffsetZero = 0;
  public static final short countNine = 9;
  public static final short countFive = 5;
  public static final short countTen = 10;
  public static final short countTwentyOne = 21;
  /**
   * Holds 74 values, read as 37 width/height pairs, so pair i lines up with entry i of alphas3Bits
   * and palettes3Bits. Being longer than two entries makes SpriteSheet use a separate size for
   * each frame. For example, the fifth pair is 24 x 23.
   */
  public static final short[] sizes3Bits = { 24, 21, 24, 22, 24, 24, 24, 24, 24, 23, 8, 8, 8, 8, 8, 8, 8, 8, 128, 12, 8, 16, 8, 16, 8, 16, 8, 16, 8,
      16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
      16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 };

  /**
   * Same length as palettes3Bits, 37 entries each, so entry i of one lines up with entry i of the
   * other. A boolean[] and byte[] longer than one entry fit SpriteSheet's per-frame alpha and
   * palette tables.
   */
  public static final boolean[] alphas3Bits = { true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };

  /**
   * Palette numbers come in runs, for example 29 for entries 0-4 and 27 for 5-8. SpriteSheet
   * multiplies a palette number by 16 to reach that palette's first color.
   */
  public static final byte[] palettes3Bits = { 29, 29, 29, 29, 29, 27, 27, 27, 27, 33, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };

  public static final short yOffset35 = 35;
  public static final short xOffsetFour = 4;
  public static final byte gearThirteen = 13;
  public static final byte spriteIndex34 = 34;
  public static final byte spriteIndex35 = 35;
  /**
   * Width/height pairs for a per-frame size table. Most frames are 24 wide, while the last two
   * pairs give 176-wide frames of heights 12 and 28.
   */
  public static final short[] sizes4Bits = { 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
      24, 24, 22, 24, 21, 24, 22, 24, 22, 24, 22, 24, 19, 24, 19, 24, 18, 24, 17, 24, 19, 24, 19, 24, 17, 24, 16,
      24, 14, 24, 16, 24, 19, 24, 22, 24, 12, 24, 13, 24, 20, 24, 22, 176, 12, 176, 28 };

  static final byte[] palettes4Bits = { 30, 30, 30, 30, 31, 31, 31, 31, 31, 31, 31, 31, 31, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 32, 34 };
  /**
   * Has a single entry, so SpriteSheet uses this palette for every frame of its sheet.
   */
  static final byte[] barPalette = { 34 };
  static final byte menuPadding16 = 16;
  /**
   * Each direction is its own bit (1, 2, 4, 8, 16), so several can be ORed into one byte and
   * tested with a mask. For example, up plus left is 5, and dirNone, 0, has no bit set.
   */
  static final byte dirNone = 0;
  static final byte dirUp = 1;
  static final byte dirDown = 2;
  static final byte dirLeft = 4;
  static final byte dirRight = 8;
  static final byte dirCenter = 16;
  static final byte keyNone = 0;
  static final byte keyOne = 1;
  static final byte keyTwo = 2;
  static final byte keyThree = 3;
  static final byte keyFour = 4;
  static final byte keySeven = 7;
  static final byte keyEight = 8;
  static final byte keyNine = 9;
  static final byte keyTen = 10;
  static final byte byteMax = 127;
  static final byte angleForty = 40;
  /**
   * Single-entry alpha tables: SpriteSheet applies the one flag to every frame.
   */
  static final boolean[] flagOff = { false };
  static final boolean[] flagOn = { true };

  /**
   * Two-entry size tables give one width and height shared by every frame, because SpriteSheet
   * switches to per-frame sizes only for tables longer than two. This one is 176 x 1.
   */
  static final short[] sizeSmall = { 176, 1 };
  static final byte[] screenPalette = { 5 };
  static final short[] sizeMedium = { 176, 188 };
  static final short heightFiftyOne = 51;
  /**
   * Six width/height pairs, for example 176 x 32 and 88 x 16 first. This matches the six entries
   * of backgroundPalettes and backgroundAlphas.
   */
  static final short[] sizeList = { 176, 32, 88, 16, 32, 32, 32, 32, 32, 32, 32, 32 };

  /**
   * Entries follow the sizeList pairs in order. The 176 x 32 and 88 x 16 images use palettes 0 and
   * 1 with alpha, and the four 32 x 32 images share palette 2 without alpha.
   */
  static final byte[] backgroundPalettes = { 0, 1, 2, 2, 2, 2 };
  static final boolean[] backgroundAlphas = { true, true, false, false, false, false };
  static final byte[] fontPalette = { 4 };
  static final byte levelThree = 3;
  static final byte levelFour = 4;
  static final byte angleThirtySix = 36;
  static final byte angleThirtySeven = 37;
  static final short[] spriteSizes = { 8, 16 };
  /**
   * Widths in pixels, one per glyph and ranging from 3 to 9, so the glyphs are proportional rather
   * than fixed-width.
   */
  static final byte[] glyphWidths = { 5, 7, 8, 7, 7, 7, 7, 3, 7, 7, 7, 7, 7, 9, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 7, 6,
      6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 4, 6, 6, 6, 6, 6,
      6, 6, 6, 3, 5, 6, 3, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6 };

  static final byte volumeFive2 = 5;
  static final byte[] loadingBarSize = { 68, 6 };
}
