/*
 * Runs a looping banner animation with background colour 0x33CCFF. loaded() fetches eight
 * direction images plus two more, hands them to the TextPlus tile arrays, and starts the base
 * Animator on the first set of sequences. Each entry of sequences is one animation: a few
 * Mover-based sequences followed by the shared xSequence and fSequence. When a looping run
 * finishes, finished() moves to the next set and wraps to the first after the last. When a run
 * starts without looping, starting() copies the next numbered "textad." property into the base
 * class text.
 */
package pexit.plugins;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;

import pexit.Idleable;
import pexit.Main;
import pexit.TextPlus;

/**
 * Each instance builds its own tile arrays and sequence sets, because every field initializer
 * below runs once per instance.
 */
public class Advert4 extends Animator implements Idleable {

   /**
    * Set to true only at the end of loaded(), after the tiles have images and the first sequence
    * set is in place; load() checks it.
    */
   protected boolean loaded;
   /**
    * sequenceIndex picks the entry of sequences now playing and is advanced in finished().
    * textIndex is the number of the next textad property that starting() reads.
    */
   int sequenceIndex, /*see starting() & finished()*/ textIndex;

   /**
    * Until loaded() has finished its setup this does nothing; after that it calls super.init()
    * again. It returns true in both cases.
    */
   public boolean load() {
      if ( loaded ) {
         super.init();
      }
      return true;
   }

   /**
    * Calls the base class's loaded() first, then does the one-time setup only while
    * super.isInited() is false. Because the setup ends with super.init(), later calls return
    * straight after super.loaded().
    */
   public void loaded() {
      super.loaded();
      if ( super.isInited() ) {
         return;
      }
      super.background = new Color( 0x33, 0xCC, 0xFF );

      // Each image is fetched once and the same reference goes to several tiles; w, for example,
      // ends up in tilesA[0], tilesB[4], tileA[0], pairA[1] and pairC[0].
      Image w = getImage( "ad4w.gif" );
      Image e = getImage( "ad4e.gif" );
      Image n = getImage( "ad4n.gif" );
      Image s = getImage( "ad4s.gif" );

      Image nw = getImage( "ad4nw.gif" );
      Image ne = getImage( "ad4ne.gif" );
      Image sw = getImage( "ad4sw.gif" );
      Image se = getImage( "ad4se.gif" );

      // tilesA runs clockwise starting from west: w, nw, n, ne, e, se, s, sw.
      tilesA[0].setValue( w  );
      tilesA[1].setValue( nw );
      tilesA[2].setValue( n  );
      tilesA[3].setValue( ne );
      tilesA[4].setValue( e  );
      tilesA[5].setValue( se );
      tilesA[6].setValue( s  );
      tilesA[7].setValue( sw );

      // tilesB uses the mirror order, anticlockwise from east, so tilesB[k] holds the left-right
      // mirror of tilesA[k] (tilesA[1] is nw, tilesB[1] is ne).
      tilesB[0].setValue( e  );
      tilesB[1].setValue( ne );
      tilesB[2].setValue( n  );
      tilesB[3].setValue( nw );
      tilesB[4].setValue( w  );
      tilesB[5].setValue( sw );
      tilesB[6].setValue( s  );
      tilesB[7].setValue( se );

      // All the tile arrays must have their images before super.init() below runs.
      tileA[0].setValue( w  );
      tileB[0].setValue( e  );
      xTiles[0].setValue( getImage( "ad4x.gif" ) );
      fTiles[0].setValue( getImage( "ad4f.gif" ) );
      tileC[0].setValue( s  );
      tileD[0].setValue( sw );
      tileE[0].setValue( se );

      pairA[0].setValue( e  );
      pairA[1].setValue( w  );
      pairC[0].setValue( w  );
      pairC[1].setValue( se );
      pairB[0].setValue( e  );
      pairB[1].setValue( sw );

      // The first run plays sequences[0], which matches sequenceIndex starting at 0, so finished()
      // moves on to sequences[1] next.
      super.setSequences( sequences[0] );
      super.init();
      loaded = true;
   }

   /**
    * Only a non-looping start changes the text; a looping restart keeps the current text.
    */
   protected void starting( boolean looping ) {
      if ( looping ) {
         return;
      }
      try {
         // textIndex++ is evaluated while the key is built, so the counter moves on before
         // getProperty runs. With textIndex 2 the key is "textad.2" and textIndex becomes 3,
         // whether or not the read succeeds.
         super.text = Main.getProperty( "textad." + textIndex++ );
      }
      catch ( Exception exc ) {
         // If the read throws any exception, the counter goes back to 0 and "textad.0" is read
         // instead. If that read also throws, the exception is dropped and text keeps its previous
         // value.
         textIndex = 0;
         try {
            super.text = Main.getProperty( "textad.0" );
         }
         catch ( Exception exc2 ) {
         }
      }
   }

   /**
    * Only a looping finish switches to another animation.
    */
   protected void finished( boolean looping ) {
      if ( !looping ) {
         return;
      }
      // The pre-increment followed by modulo wraps the index: with the eight sets here, index 7
      // becomes 8 % 8 = 0, so playback returns to sequences[0].
      super.setSequences( sequences[sequenceIndex = ++sequenceIndex % sequences.length] );
   }

   /**
    * The initializer of sequences reads these arrays and xSequence and fSequence. Java runs
    * instance field initializers in text order, so these declarations must stay above it or it
    * would receive nulls.
    */
   TextPlus[] tilesA = {
         new Txt(), new Txt(), new Txt(),
         new Txt(), new Txt(),
         new Txt(), new Txt(), new Txt(),
      };

   TextPlus[] tilesB = {
         new Txt(), new Txt(), new Txt(),
         new Txt(), new Txt(),
         new Txt(), new Txt(), new Txt(),
      };

   TextPlus[] xTiles = { new Txt() };

   TextPlus[] fTiles = { new Txt() };

   TextPlus[] tileA = { new Txt() };
   TextPlus[] tileB = { new Txt() };
   TextPlus[] tileC = { new Txt() };
   TextPlus[] tileD = { new Txt() };
   TextPlus[] tileE = { new Txt() };

   TextPlus[] pairA = { new Txt(), new Txt() };
   TextPlus[] pairB = { new Txt(), new Txt() };
   TextPlus[] pairC = { new Txt(), new Txt() };

   /**
    * xTiles is placed at 50000 and centred, because -35 is minus half its width of 70. The start
    * and end rectangles are equal, so the tile holds still. This one object is placed at the end
    * of every set.
    */
   Sequence xSequence = new Sequence( new Mover[] { 
      new Mover(
         xTiles,
         new Rectangle( 50000,   0, 0, 0  ),  new Rectangle(   -35,   0, 70, 64  ),
         new Rectangle( 50000,   0, 0, 0  ),  new Rectangle(   -35,   0, 70, 64  ) ) },
      1, 1000 );

   /**
    * Works like xSequence, but for fTiles, which is 196 wide and centred by -98, and with 2000 as
    * the last argument instead of 1000.
    */
   Sequence fSequence = new Sequence( new Mover[] { 
      new Mover(
         fTiles,
         new Rectangle( 50000,   0, 0, 0  ),  new Rectangle(   -98,   0, 196, 64  ),
         new Rectangle( 50000,   0, 0, 0  ),  new Rectangle(   -98,   0, 196, 64  ) ) },
      1, 2000 );

   /**
    * One set of sequences per animation; finished() cycles through them.
    */
   Sequence[][] sequences = {
      pairSequences(       tileA,   tileB                  ),
      cornerSequences(     tileA,   tileB,    xTiles       ),
      pairSequences(       tilesA,  tilesB                 ),
      randomSequences(     tileA,   tileB                  ),
      wipeSequences(       tileC,   tileD,    tileE        ),
      zoomSequences(       tileA,   tileB                  ),
      burstSequences(      pairC,   pairB                  ),
      bouncingSequences(   tileA,   tileB                  ),
   };

   /**
    * The parameters tileA and tileB shadow the fields of the same names; sequences calls this with
    * both the one-tile fields and the eight-tile tilesA and tilesB. The two movers mirror each
    * other: tileA goes from first-rectangle x 0 to 50000 and tileB from 100000 to 50000. Each
    * grows from 8 by 8 to 64 by 64 and ends at x -64 or 0, side by side.
    */
   private Sequence[] pairSequences( TextPlus[] tileA, TextPlus[] tileB ) {
      return new Sequence[] {
         new Sequence( new Mover[] { 
            new Mover(
               tileA,
               new Rectangle(      0,   0, 0, 0  ),  new Rectangle(      0,  28,  8,  8  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(    -64,   0, 64, 64  ) ),
            new Mover(
               tileB,
               new Rectangle( 100000,   0, 0, 0  ),  new Rectangle(     -8,  28,  8,  8  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(      0,   0, 64, 64  ) ) },
            40, 50 ),
         xSequence,
         fSequence
      };
   }

   /**
    * Movement and holds alternate. tile1 moves from 0 to 25000. tile2 then holds there with
    * arguments 1, 700, since its start and end are equal. tile1 moves from 25000 to 50000 while
    * its x goes from -64 to -48, and tile2 holds again. In the last sequence tile1 stays fixed
    * while tile2 moves from 100000 to 50000.
    */
   private Sequence[] bouncingSequences( TextPlus[] tile1, TextPlus[] tile2 ) {
      return new Sequence[] {
         new Sequence( new Mover[] {
            new Mover( tile1, new Rectangle( 0, 0, 0, 0 ), new Rectangle( 0, 0, 64, 64 ), new Rectangle( 25000, 0, 0, 0 ), new Rectangle( -64, 0, 64, 64 ) ) },
            40, 50 ),
         new Sequence( new Mover[] {
            new Mover( tile2, new Rectangle( 25000, 0, 0, 0 ), new Rectangle( -64, 0, 64, 64 ), new Rectangle( 25000, 0, 0, 0 ), new Rectangle( -64, 0, 64, 64 ) ) },
            1, 700 ),
         new Sequence( new Mover[] {
            new Mover( tile1, new Rectangle( 25000, 0, 0, 0 ), new Rectangle( -64, 0, 64, 64 ), new Rectangle( 50000, 0, 0, 0 ), new Rectangle( -48, 0, 64, 64 ) ) },
            40, 50 ),
         new Sequence( new Mover[] {
            new Mover( tile2, new Rectangle( 50000, 0, 0, 0 ), new Rectangle( -48, 0, 64, 64 ), new Rectangle( 50000, 0, 0, 0 ), new Rectangle( -48, 0, 64, 64 ) ) },
            1, 700 ),
         new Sequence( new Mover[] {
            new Mover( tile1, new Rectangle( 50000, 0, 0, 0 ), new Rectangle( -48, 0, 64, 64 ), new Rectangle( 50000, 0, 0, 0 ), new Rectangle( -48, 0, 64, 64 ) ),
            new Mover( tile2, new Rectangle( 100000, 0, 0, 0 ), new Rectangle( 0, 0, 64, 64 ), new Rectangle( 50000, 0, 0, 0 ), new Rectangle( 0, 0, 64, 64 ) ) },
            40, 20 ),
         xSequence, fSequence
      };
   }

   /**
    * Three stages shrink both tiles from 256 to 192 to 128 to 64 pixels. Over them tileA's
    * first-rectangle x goes 0, 25000, 37500, 50000 and tileB's goes 100000, 75000, 62500, 50000;
    * the first arguments of the stages are 20, 10 and 10.
    */
   private Sequence[] zoomSequences( TextPlus[] tileA, TextPlus[] tileB ) {
      return new Sequence[] {
         new Sequence( new Mover[] { 
            new Mover(
               tileA,
               new Rectangle(      0,   0, 0, 0  ),  new Rectangle(                0,  64, 256, 256  ),
               new Rectangle(  25000,   0, 0, 0  ),  new Rectangle(                0, -192, 192, 192  ) ),
            new Mover(
               tileB,
               new Rectangle( 100000,   0, 0, 0  ),  new Rectangle(             -256, -256, 256, 256  ),
               new Rectangle(  75000,   0, 0, 0  ),  new Rectangle(                0,  64, 192, 192  ) ) },
            20, 50 ),
         new Sequence( new Mover[] { 
            new Mover(
               tileA,
               new Rectangle(  25000,   0, 0, 0  ),  new Rectangle(                0, -192, 192, 192  ),
               new Rectangle(  37500,   0, 0, 0  ),  new Rectangle(                0,   32, 128, 128  ) ),
            new Mover(
               tileB,
               new Rectangle(  75000,   0, 0, 0  ),  new Rectangle(                0,  192, 192, 192  ),
               new Rectangle(  62500,   0, 0, 0  ),  new Rectangle(                0,  -96, 128, 128  ) ) },
            10, 50 ),
         new Sequence( new Mover[] { 
            new Mover(
               tileA,
               new Rectangle(  37500,   0, 0, 0  ),  new Rectangle(                0,   32, 128, 128  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(              -64,    0,  64,  64  ) ),
            new Mover(
               tileB,
               new Rectangle(  62500,   0, 0, 0  ),  new Rectangle(                0,  -96, 128, 128  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(                0,    0,  64,  64  ) ) },
            10, 50 ),
         xSequence,
         fSequence
      };
   }

   /**
    * tileA and tileB move in mirror from 0 and 100000 to 25000 and 75000 while y goes from 64 to
    * 32. Both then reach 50000 as y returns to 64. tileX then rises at 50000 from y 64 to 0, which
    * is where xSequence holds it.
    */
   private Sequence[] cornerSequences( TextPlus[] tileA, TextPlus[] tileB, TextPlus[] tileX ) {
      return new Sequence[] {
         new Sequence( new Mover[] { 
            new Mover(
               tileA,
               new Rectangle(      0,   0, 0, 0  ),  new Rectangle(      0,  64,  64,   64 ),
               new Rectangle(  25000,   0, 0, 0  ),  new Rectangle(      0,  32,  64,   64  ) ),
            new Mover(
               tileB,
               new Rectangle( 100000,   0, 0, 0  ),  new Rectangle(    -64,  64,  64,   64  ),
               new Rectangle(  75000,   0, 0, 0  ),  new Rectangle(    -64,  32,  64,   64  ) ) },
            20, 80 ),
         new Sequence( new Mover[] { 
            new Mover(
               tileA,
               new Rectangle(  25000,   0, 0, 0  ),  new Rectangle(      0,  32,  64,   64   ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(      0,  64,  64,   64   ) ),
            new Mover(
               tileB,
               new Rectangle(  75000,   0, 0, 0  ),  new Rectangle(    -64,  32,  64,   64   ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(      0,  64,  64,   64   ) ) },
            20, 80 ),
         new Sequence( new Mover[] {
            new Mover( tileX,
               new Rectangle( 50000,   0, 0, 0  ),  new Rectangle(    -35,  64,  70,  64   ),
               new Rectangle( 50000,   0, 0, 0  ),  new Rectangle(    -35,   0,  70,  64   ) ) },
            4, 50 ),
         xSequence,
         fSequence
      };
   }

   /**
    * In the first two sequences both movers drive the same tileC array, one starting from 0 and
    * one from 100000, and they meet at 50000 at x -64 and 0. The second sequence lowers both from
    * y 0 to 40. The third puts tileD and tileE at those x positions but at y 0, held for one step
    * with 100.
    */
   private Sequence[] wipeSequences( TextPlus[] tileC, TextPlus[] tileD, TextPlus[] tileE ) {
      return new Sequence[] {
         new Sequence( new Mover[] { 
            new Mover(
               tileC,
               new Rectangle(      0,   0, 0, 0  ),  new Rectangle(      0,   4,   8,   8  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(    -64,   0,  64,  64  ) ),
            new Mover(
               tileC,
               new Rectangle( 100000,   0, 0, 0  ),  new Rectangle(     -8,   4,   8,   8  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(      0,   0,  64,  64  ) ) },
            40, 20 ),
         new Sequence( new Mover[] { 
            new Mover(
               tileC,
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(    -64,   0,  64,  64  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(    -64,  40,  64,  64  ) ),
            new Mover(
               tileC,
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(      0,   0,  64,  64  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(      0,  40,  64,  64  ) ) },
            20, 50 ),
         new Sequence( new Mover[] { 
            new Mover(
               tileD,
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(    -64,   0,  64,  64  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(    -64,   0,  64,  64  ) ),
            new Mover(
               tileE,
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(      0,   0,  64,  64  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(      0,   0,  64,  64  ) ) },
            1, 100 ),
         xSequence,
         fSequence
      };
   }

   /**
    * zones * divisions = 24 random sequences plus three fixed ones gives 27 entries. Indices 0 to
    * 7 use zone 0, 8 to 15 zone 1 and 16 to 23 zone 2; the x drop is at 24, xSequence at 25 and
    * fSequence at 26.
    */
   private Sequence[] randomSequences( TextPlus[] tileA, TextPlus[] tileB ) {
      int divisions = 8;
      int zones = 3;

      int[] rand = { 0, 25000, 37500 };  //rand[i] = zone i minimum
      int[] randOff = { 25000, 12500, 12500 };  //randOff[i] = offset;  zone i maximum = rand[i] + randOff[i]
      Sequence[] result = new Sequence[ zones * divisions + 3 ];
      for ( int i = 0; i < zones; ++i ) {
         for ( int j = 0; j < divisions; ++j ) {
            // Math.random() is in [0, 1), so the zones give offsets in [0, 25000), [25000, 37500)
            // and [37500, 50000). For example, a draw of 0.5 in zone 1 gives 6250 + 25000 = 31250,
            // so tileA sits at 31250 and tileB at 68750. The draws run once, when sequences is
            // built, so every repeat of this animation reuses them.
            int offset = (int)( Math.random() * randOff[i] ) + rand[i];
            result[ i * divisions + j ] = new Sequence( new Mover[] { 
               new Mover(
                  tileA,
                  new Rectangle(      0 + offset,   0, 0, 0  ),  new Rectangle(  0,  -8,  16,  16  ),
                  new Rectangle(      0 + offset,   0, 0, 0  ),  new Rectangle(  0,  64,  32,  32  ) ),
               new Mover(
                  tileB,
                  new Rectangle( 100000 - offset,   0, 0, 0  ),  new Rectangle(  0,  -8,  16,  16  ),
                  new Rectangle( 100000 - offset,   0, 0, 0  ),  new Rectangle(  0,  64,  32,  32  ) ) },
               4, 50 );
         }
      }
      // xTiles drops from y -64 to 0 at 50000, ending where xSequence holds it.
      result[ result.length - 3 ] = new Sequence( new Mover[] {
         new Mover( xTiles,
            new Rectangle( 50000,   0, 0, 0  ),  new Rectangle(    -35, -64,  70,  64  ),
            new Rectangle( 50000,   0, 0, 0  ),  new Rectangle(    -35,   0,  70,  64  ) ) },
         4, 50 );
      result[ result.length - 2 ] = xSequence;
      result[ result.length - 1 ] = fSequence;

      return result;
   }

   /**
    * Called with pairC (w, se) and pairB (e, sw). Both tiles start at 192 by 192 and shrink to 64
    * as they move from 0 and 100000 to 37500 and 62500. The second stage shrinks them to 48, with
    * tileB going from 37500 to 25000 and tileA from 62500 to 75000. The third brings tileA from
    * 25000 and tileB from 75000 to 50000 at 64, side by side at x -64 and 0.
    */
   private Sequence[] burstSequences( TextPlus[] tileA, TextPlus[] tileB ) {
      return new Sequence[] {
         new Sequence( new Mover[] { 
            new Mover(
               tileA,
               new Rectangle(      0,   0, 0, 0  ),  new Rectangle(    -64, -64, 192, 192  ),
               new Rectangle(  37500,   0, 0, 0  ),  new Rectangle(      0,   0,  64,  64  ) ),
            new Mover(
               tileB,
               new Rectangle( 100000,   0, 0, 0  ),  new Rectangle(   -128, -64, 192, 192  ),
               new Rectangle(  62500,   0, 0, 0  ),  new Rectangle(      0,   0,  64,  64  ) ) },
            30, 50 ),
         new Sequence( new Mover[] { 
            new Mover(
               tileB,
               new Rectangle(  37500,   0, 0, 0  ),  new Rectangle(      0,   0,  64,  64  ),
               new Rectangle(  25000,   0, 0, 0  ),  new Rectangle(      0,  16,  48,  48  ) ),
            new Mover(
               tileA,
               new Rectangle(  62500,   0, 0, 0  ),  new Rectangle(      0,   0,  64,  64  ),
               new Rectangle(  75000,   0, 0, 0  ),  new Rectangle(      0,  16,  48,  48  ) ) },
            20, 50 ),
         new Sequence( new Mover[] { 
            new Mover(
               tileA,
               new Rectangle(  25000,   0, 0, 0  ),  new Rectangle(      0,  16,  48,  48  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(    -64,   0,  64,  64  ) ),
            new Mover(
               tileB,
               new Rectangle(  75000,   0, 0, 0  ),  new Rectangle(      0,  16,  48,  48  ),
               new Rectangle(  50000,   0, 0, 0  ),  new Rectangle(      0,   0,  64,  64  ) ) },
            20, 50 ),
         xSequence,
         fSequence
      };
   }
}
