/*
 * Simulates and draws one car on the segmented track in RaceCanvas.track, using fixed-point values
 * that scale each step by step/1024. Each update(step) runs updateGains, updateForces, integrate,
 * updateStage, advance, updateStride, updateBeat and updateEffect in that order, and each phase
 * reads the public fields the previous one wrote. Those phases cover drag, key-driven forces,
 * speeds, steering stage and sprite frame, segment travel and landing, dust and effect timers, and
 * checkpoints and laps. paint() then renders the shadow, the body, the overlay effects, the dust
 * bands and the blink lines from the same fields, so it must follow at least one update. Race-wide
 * state such as elapsed time, score and result text lives in RaceCanvas statics that this class
 * writes directly.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Car
{
   /**
    * Index into RaceCanvas.track.segments; advance wraps it in both directions.
    */
   public int segment;
   public int segmentPos;
   /**
    * segmentPos in 8.8 fixed point; advance adds speed*step/1024 here and derives segmentPos as
    * segmentFrac >> 8.
    */
   public int segmentFrac;
   public int lateral;
   /**
    * Sub-pixel remainder of lateral, kept in 0..255 by advance.
    */
   public int lateralFrac;
   public int lateralDelta;
   /**
    * Lagging copy of lateral that updateSmoothing eases toward lateral; the gap between them
    * becomes lateralDelta.
    */
   public int smoothLateral;
   /**
    * Integrated from lateralAccel in advance and compared with targetPos, the surface height, to
    * decide landing.
    */
   public int position;
   public int drawOffset;
   public int frame;
   public int targetPos;
   public int interpFactor;
   /**
    * Sum of negDepth over the segments passed, wrapped into 0..trackLength-1.
    */
   public int rawPos;
   /**
    * rawPos plus the share of the current segment's negDepth already covered, wrapped the same
    * way; it indexes cosine and sineTable in updateSprites.
    */
   public int wrappedPos;
   public int interpValue;
   /**
    * Set by advance when the car passes three quarters of a segment whose angle drops into the
    * next one; read by the next updateForces.
    */
   public int gapBoost;
   public int adjust;
   public int phase;
   /**
    * Ramps toward slideLimit while racing without the down key, otherwise toward -maxSlide; it
    * becomes accel after capping.
    */
   public int slide;
   public int maxSlide;
   public int slideLimit;
   public int gradient;
   public int pullForce;
   public int accel;
   public int maxGainA;
   public int maxGainB;
   public int maxCut;
   public int leftGain;
   public int rightGain;
   /**
    * Speed ceiling derived in updateGains from maxCut, attenC and the segment angle.
    */
   public int cutoff;
   public int lateralSpeed;
   public int lateralAccel;
   public int speed;
   public int attenA;
   public int attenB;
   public int attenC;
   public int pitchShift;
   /**
    * Share of adjust diverted when attenC is low; decays to 4/5 per call and zeroes below 16 in
    * size.
    */
   public int tiltBias;
   public int trackBase;
   public int trackLimit;
   public int lap;
   public int lastTick;
   public short lane;
   public short fade;
   /**
    * 0 until elapsedMillis reaches 4096, 1 while racing, 2 once all laps are done; 3 is tested but
    * never assigned here.
    */
   public byte state;
   /**
    * Which of the three track.checkpoints is awaited next; 0 closes a lap.
    */
   public byte nextCheckpoint;
   public boolean onTrack;
   /**
    * While true the car is treated as off the surface (onTrack false); advance clears it when the
    * car settles on targetPos.
    */
   public boolean snapped;
   public byte turnLevel;
   public SpriteStrip sprite;
   public SpriteStrip shadow;
   /**
    * 0 is neutral, 1..3 one side and 4..6 the other; at 4 and above the sprites are drawn
    * mirrored.
    */
   public byte stage;
   public byte pitchMod;
   public byte targetStage;
   public byte smoothing;
   public byte turnDir;
   /**
    * pitchMod + 3 * row, giving 0..11; it indexes the per-frame tables such as shadowX, shadowY,
    * barTable and blinkY.
    */
   public byte spriteFrame;
   public byte profile;
   /**
    * Timer for the dust effect started by requestEffect: elapsed and total time, number of phases,
    * and the current phase in stepCount.
    */
   public int pendingElapsed;
   public int pendingTotal;
   public int pendingCount;
   public int stepCount;
   public int styleIndex;
   public int barOffset;
   /**
    * Four (x, y) screen pairs, one per wheel, written by the layout methods; x equal to 127 means
    * that wheel shows nothing.
    */
   public short[] markers;
   public PixelImage imageSet;
   public final byte widths[];
   public final byte heights[];
   public final byte srcX[];
   public final byte frameTableA[];
   public final byte frameTableB[];
   public final char xOffA[];
   public final char yOffA[];
   public final char xOffB[];
   public final char yOffB[];
   public final char xOffC[];
   public final char yOffC[];
   public boolean effectPlayed;
   /**
    * -1 means idle; 0..2 select the entries of widths, heights and srcX and the offset tables used
    * by drawSprites.
    */
   public short effectState;
   public short effectTime;
   public short effectDuration;
   /**
    * Counts down after a reset; while it is above zero, paint hides the body on every frame where
    * warmup % 3 == 2.
    */
   public byte warmup;
   public final byte barTable[];
   public final byte shadowX[];
   public final byte shadowY[];
   public final byte blinkX[];
   public final byte blinkY[];
   /**
    * 72 target times as 24 slots of three, read at slot*3 + nextCheckpoint with slot = (car << 3)
    * + track, and compared with elapsed time >> 10.
    */
   public byte checkpointTimes[] = {
         18, 18, 18, 18, 18, 18, 19, 19, 19, 19,
         19, 19, 21, 21, 21, 21, 21, 21, 25, 25,
         25, 25, 25, 25, 16, 16, 16, 16, 16, 16,
         17, 17, 17, 17, 17, 17, 19, 19, 19, 19,
         19, 19, 23, 23, 23, 23, 23, 23, 14, 14,
         14, 14, 14, 14, 15, 15, 15, 15, 15, 15,
         17, 17, 17, 17, 17, 17, 21, 21, 21, 21,
         21, 21 };
   /**
    * Toggled on every update above speed 7680, so the blink lines in paint flash on alternate
    * frames.
    */
   public boolean blinkOn;
   
   /**
    * Builds a car with empty tables; only frameTableB and blinkY get content, and no sprites or
    * markers are created.
    */
   public Car()
   {
      this.widths = new byte[0];
      this.heights = new byte[0];
      this.srcX = new byte[0];
      this.frameTableA = new byte[0];
      this.frameTableB = new byte[]{ 0, 1 };
      this.xOffA = new char[0];
      this.yOffA = new char[0];
      this.xOffB = new char[0];
      this.yOffB = new char[0];
      this.xOffC = new char[0];
      this.yOffC = new char[0];
      this.barTable = new byte[0];
      this.shadowX = new byte[0];
      this.shadowY = new byte[0];
      this.blinkX = new byte[0];
      this.blinkY = new byte[]{ 18, 19, 19 };
   } //Car
   
   /**
    * Sets up a car at segment 0 with the effect and dust tables filled in. handling, aggression
    * and cut are scaled to 8.8 as maxSlide, slideLimit and maxCut. RaceCanvas.track must already
    * be loaded, because the constructor reads segment 0 and the skews from it. sprite, shadow and
    * imageSet are not created here and must be assigned before update or paint is called.
    */
   public Car( int laneIndex, int cut, int handling, int aggression, boolean flipped )
   {
      // effect 0 (a puff at the start) and effects 1 and 2 (sparks on either side) in image 16
      this.widths = new byte[]{ 8, 10, 10 };
      this.heights = new byte[]{ 8, 6, 6 };
      this.srcX = new byte[]{ 0, 32, 52 };
      this.frameTableA = new byte[]{ 0, 1, 2, 3 };
      this.frameTableB = new byte[]{ 0, 1 };
      this.xOffA = new char[]{ 2, 3, 2 };
      this.yOffA = new char[]{ 12, 12, 13 };
      this.xOffB = new char[]{ 30, 30, 30, 29, 29, 29, 30, 30, 30 };
      this.yOffB = new char[]{ 14, 13, 15, 14, 13, 15, 14, 13, 15 };
      this.xOffC = new char[]{ 0, 0, 0, 1, 1, 1, 0, 0, 0 };
      this.yOffC = new char[]{ 14, 13, 15, 14, 13, 15, 14, 13, 15 };
      // per body frame, four wheels as (dx, dy) where their dust shows, 127 for none
      this.barTable = new byte[]{
            6, 18, 34, 18, 127, 0, 127, 0,   6, 17, 34, 17, 127, 0, 127, 0,   6, 19, 34, 19, 127, 0, 127, 0,
            7, 18, 33, 18, 127, 0, 127, 0,   7, 17, 33, 17, 127, 0, 127, 0,   7, 19, 33, 19, 127, 0, 127, 0,
            8, 18, 32, 17, 10, 10, 127, 0,   8, 17, 32, 16, 10, 9, 127, 0,    8, 19, 32, 18, 10, 11, 127, 0,
            9, 18, 31, 17, 12, 10, 30, 10,   9, 17, 31, 16, 12, 9, 30, 9,     9, 19, 31, 18, 12, 11, 30, 11 };
      this.shadowX = new byte[]{ 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 };
      this.shadowY = new byte[]{ 14, 13, 15, 14, 13, 15, 14, 13, 15, 14, 13, 15 };
      this.blinkX = new byte[]{ 8, 29, 8, 29, 8, 29 };
      this.blinkY = new byte[]{ 18, 19, 19 };
      // Starting 40 units into segment 0, with segmentFrac kept consistent as 40 << 8 = 10240.
      this.segmentPos = 40;
      this.segmentFrac = (this.segmentPos << 8);
      // Starts 50 units above the surface with snapped set, so the car drops and lands at the
      // start.
      this.position = 50;
      this.profile = (byte)RaceCanvas.track.segments[this.segment].brake;
      this.lastTick = -1;
      this.lane = (short)laneIndex;
      // Bounce retention out of 256: a landing keeps 192/256 = 75% of the vertical speed,
      // reversed.
      this.fade = 192;
      this.state = 0;
      this.nextCheckpoint = 1;
      this.maxSlide = handling << 8;
      this.slideLimit = aggression << 8;
      this.maxGainB = 25600;
      this.maxGainA = 25600;
      this.maxCut = cut << 8;
      this.cutoff = this.maxCut;
      this.snapped = true;
      this.targetStage = 0;
      this.stage = 0;
      this.trackBase = RaceCanvas.track.leftSkew;
      this.trackLimit = RaceCanvas.track.rightSkew;
      // As a byte this is -128, but updateSmoothing masks it with 0xff, giving a factor of
      // 128/256.
      this.smoothing = -128;
      this.markers = new short[8];
      // 255 is not 0..2, so drawSprites draws nothing; the first updateEffect, with effectDuration
      // still 0, turns it into -1.
      this.effectState = 255;
      if( flipped )
      {
         // swap the first and third value of every triple
         for( int i = 0; i < 24; ++i )
         {
            byte saved = this.checkpointTimes[i * 3 + 0];
            
            this.checkpointTimes[i * 3 + 0] = this.checkpointTimes[i * 3 + 2];
            this.checkpointTimes[i * 3 + 2] = saved;
         }
      }
      return;
   } //Car
   
   /**
    * Disposes of the sprites and pixel data and drops the marker array; paint and update must not
    * run afterwards, since they dereference these fields.
    */
   public void release()
   {
      this.sprite.dispose();
      this.sprite = null;
      this.shadow.dispose();
      this.shadow = null;
      this.imageSet.releasePixels();
      this.imageSet = null;
      this.markers = null;
      return;
   } //release
   
   /**
    * Recolours and draws one band frame of the dust sprite selected by styleIndex. The pixel array
    * is treated as bandWidth rows of three frames, each bandHeight wide. Only frame idx is
    * touched: every pixel whose top four bits are non-zero gets them replaced by brightness, and
    * pixels whose top bits are zero are left as they are. The pixels are edited in place, so each
    * call overwrites the result of the last one. A flipX of true draws without a transform, and
    * false mirrors the band.
    */
   public void drawSegment( Graphics g, int x, int y, int idx, int brightness, boolean flipX )
   {
      short[] pixels = RaceCanvas.track.bandSprites[RaceCanvas.track.segmentState[styleIndex]].pixels;
      int add = brightness << 12;
      int start = idx * RaceCanvas.track.bandHeight;
      // Jump from one row of frame idx to the next; for example, with bandHeight 8 the rows start
      // at idx*8, idx*8+24, and so on.
      int step = RaceCanvas.track.bandHeight * 3;
      
      for( int j = 0; j < RaceCanvas.track.bandWidth; ++j )
      {
         for( int i = start; i < start + RaceCanvas.track.bandHeight; ++i )
         {
            if( ( pixels[i] & 0xF000 ) > 0 )
            {
               pixels[i] = (short)( add | pixels[i] & 0xFFF );
            }
         } //end for
         
         start += step;
      } //end for
      
      // Draws a bandHeight-wide, bandWidth-tall region whose source x is idx*bandHeight.
      RaceCanvas.track.bandSprites[RaceCanvas.track.segmentState[styleIndex]].drawRegion( g, idx * RaceCanvas.track.bandHeight, 0, x, y, RaceCanvas.track.bandHeight, RaceCanvas.track.bandWidth, flipX ? 0 : DirectGraphics.FLIP_HORIZONTAL );
      return;
   } //drawSegment
   
   /**
    * Draws the active overlay effect next to the body. The animation frame is effectTime *
    * tableLength / effectDuration. For example, effect 0 at effectTime 600 of 1024 gives
    * 600*4/1024 = 2, so frameTableA[2] = 2 and the source x is 0 + 2*8 = 16. Effect 0 is placed by
    * the saved car byte alone. Effects 1 and 2 use col, which combines the frame column
    * (spriteFrame % 3) with car*3, so the nine-entry tables cover three cars. Any other
    * effectState draws nothing.
    */
   public void drawSprites( Graphics g )
   {
      int col = spriteFrame % 3 + GameData.getSaveByte( GameData.carOffset ) * 3;
      
      switch( effectState )
      {
      case 0:
      {
         int step = effectTime * frameTableA.length / effectDuration;
         
         imageSet.drawRegion( g, ( srcX[effectState] & 0xff ) + ( frameTableA[step] * widths[effectState] ), 0, sprite.originX + xOffA[GameData.getSaveByte( GameData.carOffset )], sprite.originY + yOffA[GameData.getSaveByte( GameData.carOffset )], widths[effectState], heights[effectState], 0 );
         break;
      }
      case 1:
      {
         int step = effectTime * frameTableB.length / effectDuration;
         
         imageSet.drawRegion( g, ( srcX[effectState] & 0xff ) + ( frameTableB[step] * widths[effectState] ), 0, sprite.originX + xOffB[col], sprite.originY + yOffB[col], widths[effectState], heights[effectState], 0 );
         break;
      }
      case 2:
      {
         int step = effectTime * frameTableB.length / effectDuration;
         
         imageSet.drawRegion( g, ( srcX[effectState] & 0xff ) + ( frameTableB[step] * widths[effectState] ), 0, sprite.originX + xOffC[col], sprite.originY + yOffC[col], widths[effectState], heights[effectState], 0 );
         } //end case
      } //end switch
      return;
   } //drawSprites
   
   /**
    * Mirrors both sprites for stage 4 and above through their tint field, then draws the shadow,
    * the body with its effect, the dust and the blink lines.
    */
   public void paint( Graphics g )
   {
      if( stage < 4 )
      {
         sprite.tint = 0;
         shadow.tint = 0;
      }
      else
      {
         sprite.tint = DirectGraphics.FLIP_HORIZONTAL;
         shadow.tint = DirectGraphics.FLIP_HORIZONTAL;
      }
      sprite.setIndex( spriteFrame );
      shadow.setIndex( shadowX[spriteFrame] );
      shadow.draw( g );
      // Hides the body and effect on one frame in three during warmup, for example at warmup 20,
      // 17, 14 and so on.
      if( warmup == 0 || warmup % 3 < 2 )
      {
         drawSprites( g );
         sprite.draw( g );
      } //end if
      if( pendingCount != 0 )
      {
         // Dust fades as its timer runs: at the start 31 clamps to 14, at three quarters of
         // pendingTotal it is 31-24 = 7, and the floor is 1.
         int level = 31 - pendingElapsed * 32 / pendingTotal;
         
         if( level < 1 )
         {
            level = 1;
         }
         else if( level > 14 )
         {
            level = 14;
         }
         for( int i = 0; i < 4; ++i )
         {
            if( markers[i << 1] == 127 )
            {
               continue;
            }
            // Even and odd wheels get opposite flips, and mirroring swaps them, so the dust always
            // points away from the body.
            boolean flipX = sprite.tint == 0 && ( i & 1 ) != 0 || sprite.tint != 0 && ( i & 1 ) == 0;
            
            drawSegment( g, markers[i << 1], markers[( i << 1 ) + 1], barOffset, level, flipX );
         } //end for
      } //end if
      // Only frames 0..2 (stage 0) have blink rows; each line is four pixels wide, starting at the
      // blinkX pair for that frame.
      if( blinkOn && spriteFrame < 3 )
      {
         int line = sprite.originY + blinkY[spriteFrame];
         
         g.setColor( 0x95, 0x90, 0x90 );
         g.drawLine( sprite.originX + blinkX[spriteFrame << 1], line, sprite.originX + blinkX[spriteFrame << 1] + 3, line );
         g.drawLine( sprite.originX + blinkX[( spriteFrame << 1 ) + 1], line, sprite.originX + blinkX[( spriteFrame << 1 ) + 1] + 3, line );
      } //end if
      return;
   } //paint
   
   /**
    * Rebuilds the three attenuations from track.baseDrag plus, on the surface, a per-segment term
    * chosen by where lateral lies. Near the left edge the term is weight, near the right edge
    * drag, and across the road spring or damping. At an edge, holding the key that steers back
    * adds only 1/8 of the term instead of double. The attenuations then scale leftGain, rightGain
    * and cutoff, where 256 means full loss.
    */
   public void updateGains()
   {
      int full = 256;
      
      attenA = RaceCanvas.track.baseDrag & 0xff;
      attenB = RaceCanvas.track.baseDrag & 0xff;
      attenC = RaceCanvas.track.baseDrag & 0xff;
      int angle;
      
      if( onTrack )
      {
         attenB += 0;
         // The left edge starts a quarter sprite width inside the road's half width; the right
         // edge is the half width itself.
         if( lateral < ( -RaceCanvas.track.roadWidth >> 1 ) + ( sprite.cellWidth >> 2 ) )
         {
            if( !RaceCanvas.keyRightHeld )
            {
               attenA += ( RaceCanvas.track.segments[segment].weight & 0xff ) << 1;
            } //end if
            else
            {
               attenA += ( RaceCanvas.track.segments[segment].weight & 0xff ) >> 3;
            } //end else
            attenC += RaceCanvas.track.segments[segment].weight & 0xff;
            turnDir = 1;
            profile = (byte)RaceCanvas.track.segments[segment].torque;
         } //end if
         else if( lateral > RaceCanvas.track.roadWidth >> 1 )
         {
            if( !RaceCanvas.keyLeftHeld )
            {
               attenA += ( RaceCanvas.track.segments[segment].drag & 0xff ) << 1;
            } //end if
            else
            {
               attenA += ( RaceCanvas.track.segments[segment].drag & 0xff ) >> 3;
            } //end else
            attenC += RaceCanvas.track.segments[segment].drag & 0xff;
            turnDir = 2;
            profile = (byte)RaceCanvas.track.segments[segment].lift;
         } //end if
         else
         {
            turnDir = 0;
            if( lateral < 0 )
            {
               attenA += ( RaceCanvas.track.segments[segment].spring & 0xff ) << 1;
               attenC += RaceCanvas.track.segments[segment].spring & 0xff;
               profile = (byte)RaceCanvas.track.segments[segment].brake;
            } //end if
            else
            {
               attenA += ( RaceCanvas.track.segments[segment].damping & 0xff ) << 1;
               attenC += RaceCanvas.track.segments[segment].damping & 0xff;
               profile = (byte)RaceCanvas.track.segments[segment].steer;
            } //end else
         } //end else
      } //end if
      // attenA is capped at 128, so integrate never removes more than half of lateralSpeed per
      // call.
      if( attenA > ( full >> 1 ) )
      {
         attenA = ( full >> 1 );
      } //end if
      if( attenB > full )
      {
         attenB = full;
      } //end if
      if( attenC > full )
      {
         attenC = full;
      } //end if
      turnLevel = 0;
      // turnLevel 2 (at an edge) later shakes the sprite in updateSmoothing, and any non-zero
      // turnLevel makes updateStride request dust.
      if( speed >= 7680 )
      {
         if( turnDir != 0 )
         {
            turnLevel = 2;
         }
         else if( attenC >= 64 )
         {
            turnLevel = 1;
         } //end else
      } //end if
      // Negative angles are wrapped by trackLength so that the sineTable index is non-negative.
      if( ( angle = RaceCanvas.track.segments[segment].angle ) < 0 )
      {
         angle += RaceCanvas.track.trackLength;
      } //end if
      // For example, maxGainA 25600 with attenA 128 gives 25600*128/256 = 12800.
      leftGain = maxGainA * ( full - attenA ) / full;
      rightGain = maxGainB * ( full - attenB ) / full;
      cutoff = maxCut * ( full - attenC ) / full;
      // Removes cutoff*sine/32768 from cutoff, so the sign of the segment's sine decides whether
      // the ceiling drops or rises.
      cutoff -= cutoff * RaceCanvas.track.sineTable[angle] >> 15;
   } //updateGains
   
   /**
    * Chooses targetStage from the keys, speed, gradient and tiltBias, or from the speed margin
    * once finished. It then moves stage one step toward targetStage per call. Crossing between the
    * 1..3 and 4..6 groups always passes through 0: stage 2 aiming at 5 goes 1, 0, 4, 5. Finally it
    * sets spriteFrame from stage and pitchMod.
    */
   public void updateStage()
   {
      if( onTrack && state != 3 )
      {
         if( state == 2 )
         {
            if( targetStage >= 1 && targetStage < 4 )
            {
               // A wider gap below cutoff gives a higher level; for example, cutoff 25600 and
               // speed 0 gives 3, which is clamped to 2.
               int speedLevel = ( cutoff - speed ) * 3 / cutoff;
               
               if( speedLevel < 0 )
               {
                  speedLevel = 0;
               }
               if( speedLevel >= 3 )
               {
                  speedLevel = 2;
               }
               targetStage = (byte)( 1 + speedLevel );
            } //end if
            else
            {
               int speedLevel = ( cutoff - speed ) * 3 / cutoff;
               
               if( speedLevel < 0 )
               {
                  speedLevel = 0;
               }
               if( speedLevel >= 3 )
               {
                  speedLevel = 2;
               }
               targetStage = (byte)( 4 + speedLevel );
            } //end else
            // Once finished, the car stopped, no dust pending and raceTimer at 0, the race moves
            // to state 3.
            if( RaceCanvas.raceTimer == 0 && speed == 0 && pendingTotal == 0 )
            {
               RaceCanvas.setRaceState( 3, 1000000, true );
            }
            if( speed > 0 )
            {
               requestEffect( 1024, 2, profile );
            }
         } //end if
         else
         {
            if( RaceCanvas.keyRightHeld )
            {
               if( pitchShift >= 0 )
               {
                  if( speed >= 7680 )
                  {
                     targetStage = 1;
                  } //end if
                  else
                  {
                     targetStage = 0;
                  }
               } //end if
               else
               {
                  // speedLevel and gradLevel each fall in 0..2; their average picks stage 1..2
                  // here, for example (2+1)/2 = 1 gives stage 2.
                  int speedLevel = speed * 3 / maxCut;
                  int gradLevel;
                  
                  if( speedLevel >= 3 )
                  {
                     speedLevel = 2;
                  }
                  if( gradient >= 0 )
                  {
                     gradLevel = gradient * 3 / slideLimit;
                  } //end if
                  else
                  {
                     gradLevel = 0;
                  }
                  if( gradLevel >= 3 )
                  {
                     gradLevel = 2;
                  } //end if
                  targetStage = (byte)( 1 + ( speedLevel + gradLevel ) / 2 );
               } //end else
            } //end if
            else if( RaceCanvas.keyLeftHeld )
            {
               if( pitchShift <= 0 )
               {
                  if( speed >= 7680 )
                  {
                     targetStage = 4;
                  } //end if
                  else
                  {
                     targetStage = 0;
                  }
               } //end if
               else
               {
                  int speedLevel = speed * 3 / maxCut;
                  int gradLevel;
                  
                  if( speedLevel >= 3 )
                  {
                     speedLevel = 2;
                  }
                  if( gradient <= 0 )
                  {
                     gradLevel = -gradient * 3 / slideLimit;
                  } //end if
                  else
                  {
                     gradLevel = 0;
                  }
                  if( gradLevel >= 3 )
                  {
                     gradLevel = 2;
                  } //end if
                  targetStage = (byte)( 4 + ( speedLevel + gradLevel ) / 2 );
               } //end else
            } //end if
            else
            {
               targetStage = 0;
            } //end else
            // tiltBias overrides the key choice: each 256 of bias adds one stage, clamped to 3 on
            // the positive side and to 6 on the negative side.
            if( tiltBias > 0 )
            {
               int boost = tiltBias >> 8;
               
               if( targetStage == 0 )
               {
                  targetStage = 1;
               } //end if
               targetStage += boost;
               if( targetStage >= 4 )
               {
                  targetStage = 3;
               }
            } //end if
            else if( tiltBias < 0 )
            {
               int boost = -tiltBias >> 8;
               
               if( targetStage == 0 )
               {
                  targetStage = 4;
               } //end if
               targetStage += boost;
               if( targetStage >= 7 )
               {
                  targetStage = 6;
               }
            } //end if
         } //end else
      } //end if
      if( targetStage >= 4 && targetStage < 7 )
      {
         if( stage == 0 )
         {
            stage = 4;
         } //end if
         else if( stage >= 4 && stage < 7 )
         {
            if( stage < targetStage )
            {
               ++stage;
            } //end if
            else if( stage > targetStage )
            {
               --stage;
            }
         } //end if
         else if( stage == 1 )
         {
            stage = 0;
         } //end if
         else
         {
            --stage;
         }
      } //end if
      else if( targetStage >= 1 && targetStage < 4 )
      {
         if( stage == 0 )
         {
            stage = 1;
         } //end if
         else if( stage >= 1 && stage < 4 )
         {
            if( stage < targetStage )
            {
               ++stage;
            } //end if
            else if( stage > targetStage )
            {
               --stage;
            }
         } //end if
         else if( stage == 4 )
         {
            stage = 0;
         } //end if
         else
         {
            --stage;
         }
      } //end if
      else if( stage == 4 || stage == 1 )
      {
         stage = 0;
      } //end if
      else if( stage != 0 )
      {
         --stage;
      } //end if
      // On the surface the segment angle beyond ±5 picks the pitch row; in the air a lateralAccel
      // beyond ±4096 does.
      pitchMod = 0;
      if( onTrack )
      {
         if( RaceCanvas.track.segments[segment].angle > 5 )
         {
            pitchMod = 1;
         } //end if
         else if( RaceCanvas.track.segments[segment].angle < -5 )
         {
            pitchMod = 2;
         }
      } //end if
      else if( lateralAccel > 4096 )
      {
         pitchMod = 1;
      } //end if
      else if( lateralAccel < -4096 )
      {
         pitchMod = 2;
      } //end else
      if( stage < 4 )
      {
         spriteFrame = (byte)( pitchMod + stage * 3 );
      } //end if
      else
      {
         // Stages 4..6 reuse rows 1..3; for example, stage 5 with pitchMod 2 gives (5-4+1)*3+2 =
         // 8.
         spriteFrame = (byte)( pitchMod + ( stage - 4 + 1 ) * 3 );
      }
      return;
   } //updateStage
   
   /**
    * Turns keys and slope into the forces that integrate applies. It derives gradient (sideways
    * push), pullForce (vertical force plus the crest kick from gapBoost) and accel (forward).
    * gradient is forced to 0 outside state 1 and inside ±16. accel is capped so that one integrate
    * step cannot carry speed past cutoff.
    */
   public void updateForces( int step )
   {
      if( turnDir == 0 )
      {
         // Sideways drift from the segment's negDepth grows with speed and lane; it is cleared
         // while turnDir marks an edge.
         pitchShift = -( RaceCanvas.track.segments[segment].negDepth * speed >> 8 ) * lane >> 10;
      } //end if
      else
      {
         pitchShift = 0;
      } //end else
      adjust = 0;
      if( state == 1 && onTrack )
      {
         if( RaceCanvas.keyRightHeld )
         {
            if( pitchShift != 0 )
            {
               // Parsed as (lateralSpeed / lane) << 3; the sign is then forced to match the key.
               adjust = lateralSpeed / lane << 3;
               if( adjust < 0 )
               {
                  adjust = -adjust;
               }
            } //end if
            else
            {
               adjust = speed >> 5;
               if( attenC < 32 )
               {
                  adjust = adjust * attenC / 32;
               }
            } //end else
         } //end if
         else if( RaceCanvas.keyLeftHeld )
         {
            if( pitchShift != 0 )
            {
               adjust = lateralSpeed / lane << 3;
               if( adjust > 0 )
               {
                  adjust = -adjust;
               }
            } //end if
            else
            {
               adjust = -speed >> 5;
               if( attenC < 32 )
               {
                  adjust = adjust * attenC / 32;
               }
            } //end else
         } //end if
      } //end if
      if( attenC < 32 )
      {
         // With low attenC, part of adjust moves into tiltBias; at attenC 0 that part is half, so
         // adjust 100 gives tiltBias +50 and adjust 50.
         int shift = adjust * ( 32 - attenC ) / 64;
         
         tiltBias += shift;
         adjust -= shift;
      } //end if
      // Decays by 4/5 per call, for example 100, 80, 64, 51 and so on; under 16 in size it is
      // dropped.
      tiltBias = ( tiltBias << 2 ) / 5;
      if( tiltBias > -16 && tiltBias < 16 )
      {
         tiltBias = 0;
      } //end if
      if( tiltBias != 0 )
      {
         adjust = 0;
      } //end if
      gradient = adjust + pitchShift;
      if( gradient >= -16 && gradient <= 16 )
      {
         gradient = 0;
      } //end if
      if( state != 1 )
      {
         gradient = 0;
      } //end if
      int angle;
      
      if( ( angle = RaceCanvas.track.segments[segment].angle ) < 0 )
      {
         angle += RaceCanvas.track.trackLength;
      }
      phase = 0;
      int gravityScaled = RaceCanvas.track.gravity << 8;
      
      // phase is always 0 at this point, so pullForce is just the negated gravity term scaled by
      // cosine/32768.
      pullForce = phase - ( gravityScaled * RaceCanvas.track.cosine( angle ) >> 15 );
      if( onTrack && gapBoost != 0 && speed > 7680 )
      {
         // A crest kick proportional to gapBoost and speed/maxCut, scaled by 1/step and 7/10;
         // snapped is set so that advance treats the car as airborne.
         pullForce += ( gapBoost * speed / maxCut << 8 << 10 ) / step * 7 / 10;
         snapped = true;
      } //end if
      if( !RaceCanvas.keyDownHeld && state == 1 )
      {
         if( slide < 0 )
         {
            slide = 0;
         } //end if
         // Resets any opposite-signed slide first, so that reversing responds at once; it reaches
         // the cap after 1024/step calls at most.
         slide += slideLimit * step / 1024;
         if( slide > slideLimit )
         {
            slide = slideLimit;
         }
      } //end if
      else
      {
         if( slide > 0 )
         {
            slide = 0;
         } //end if
         slide -= maxSlide * step / 1024;
         if( slide < -maxSlide )
         {
            slide = -maxSlide;
         }
      } //end else
      if( onTrack )
      {
         // Chosen so that speed + lane*accelCap*step/1024 lands on cutoff; above cutoff it turns
         // negative and pulls speed back down.
         int accelCap = ( cutoff - speed ) * 1024 / ( lane * step );
         
         if( accelCap > slideLimit )
         {
            accelCap = slideLimit;
         } //end if
         if( accelCap < -slideLimit )
         {
            accelCap = -slideLimit;
         } //end if
         accel = slide;
         if( accel > accelCap )
         {
            accel = accelCap;
         }
      } //end if
      else
      {
         accel = 0;
      } //end else
      return;
   } //updateForces
   
   /**
    * Applies the forces: each increment is lane*force*step/1024. lateralSpeed and lateralAccel are
    * then damped by attenA and attenB out of 256; for example, attenA 128 halves lateralSpeed.
    * Speed never goes below 0, and lateralSpeed is kept at 0 outside state 1.
    */
   public void integrate( int step )
   {
      lateralSpeed += lane * gradient * step / 1024;
      lateralSpeed = lateralSpeed * ( 256 - attenA ) >> 8;
      if( state != 1 )
      {
         lateralSpeed = 0;
      } //end if
      lateralAccel += lane * pullForce * step / 1024;
      lateralAccel = lateralAccel * ( 256 - attenB ) >> 8;
      speed += lane * accel * step / 1024;
      if( speed < 0 )
      {
         speed = 0;
      } //end if
      return;
   } //integrate
   
   /**
    * Moves the car along the track and sideways, then handles vertical position, landing and
    * bounces. It carries segmentFrac across segment boundaries in either direction and accumulates
    * rawPos and wrappedPos. At the end it sets gapBoost for the next updateForces call. It
    * finishes with updateSmoothing and updateSprites, so the screen position always reflects the
    * new state.
    */
   public void advance( int step )
   {
      int startSegment = segment;
      int startPos = segmentPos;
      
      segmentFrac += speed * step / 1024;
      segmentPos = segmentFrac >> 8;
      // A loop rather than an if, so a large step can cross several short segments in one call.
      while( segmentPos >= RaceCanvas.track.segments[segment].width )
      {
         segmentFrac -= RaceCanvas.track.segments[segment].width << 8;
         segmentPos = segmentFrac >> 8;
         rawPos += RaceCanvas.track.segments[segment].negDepth;
         ++segment;
         if( segment >= RaceCanvas.track.segments.length )
         {
            segment = 0;
         } //end if
      } //end while
      while( segmentPos < 0 )
      {
         rawPos -= RaceCanvas.track.segments[segment].negDepth;
         --segment;
         if( segment < 0 )
         {
            segment = RaceCanvas.track.segments.length - 1;
         } //end if
         // Going backwards, the negative remainder is added to the previous segment's width,
         // keeping segmentPos within that segment.
         segmentFrac = ( RaceCanvas.track.segments[segment].width << 8 ) + segmentFrac;
         segmentPos = segmentFrac >> 8;
      } //end while
      while( rawPos < 0 )
      {
         rawPos += RaceCanvas.track.trackLength;
      } //end while
      while( rawPos >= RaceCanvas.track.trackLength )
      {
         rawPos -= RaceCanvas.track.trackLength;
      } //end while
      interpFactor = RaceCanvas.track.segments[segment].negDepth * segmentPos / RaceCanvas.track.segments[segment].width;
      wrappedPos = rawPos + interpFactor;
      while( wrappedPos < 0 )
      {
         wrappedPos += RaceCanvas.track.trackLength;
      } //end while
      while( wrappedPos >= RaceCanvas.track.trackLength )
      {
         wrappedPos -= RaceCanvas.track.trackLength;
      } //end while
      lateralFrac += lateralSpeed * step / 1024;
      // The >> and & 0xff split also work for negatives: lateralFrac -100 gives lateral -1 and a
      // remainder of 156.
      lateral += lateralFrac >> 8;
      lateralFrac &= 0xff;
      // lateral is clamped to half the sum of the road width and the sprite width on either side.
      if( lateral < -( RaceCanvas.track.roadWidth + sprite.cellWidth ) >> 1 )
      {
         lateral = -( RaceCanvas.track.roadWidth + sprite.cellWidth ) >> 1;
      } //end if
      else if( lateral > RaceCanvas.track.roadWidth + sprite.cellWidth >> 1 )
      {
         lateral = RaceCanvas.track.roadWidth + sprite.cellWidth >> 1;
      } //end else
      position += lateralAccel * step / 1024 >> 8;
      targetPos = interpolatedTarget();
      // When grounded, or when the car reaches the surface, position is pinned to the surface; a
      // hard landing bounces instead of settling.
      if( !snapped || position <= targetPos )
      {
         position = targetPos;
         // The bounce threshold scales with lane and gravity and inversely with step.
         int bump = 3 * lane * RaceCanvas.track.gravity * 1024 / step;
         
         if( snapped && ( lateralAccel < -bump || lateralAccel > bump ) )
         {
            // Reverses and keeps fade/256 of the speed; for example, -4000 with fade 192 becomes
            // 3000. Above twice the threshold it also requests dust.
            lateralAccel = -lateralAccel * fade >> 8;
            if( lateralAccel > bump << 1 )
            {
               requestEffect( 1024, 2, profile );
            } //end if
         } //end if
         else
         {
            lateralAccel = 0;
            snapped = false;
         } //end else
      } //end if
      if( !snapped )
      {
         onTrack = true;
      } //end if
      else
      {
         onTrack = false;
      } //end else
      // The crest test fires when this step crossed three quarters of the start segment, or left
      // it before reaching that mark.
      int limitPos = RaceCanvas.track.segments[startSegment].width * 3 / 4;
      int nextSeg = segment;
      
      gapBoost = 0;
      if( nextSeg != startSegment && startPos <= limitPos || nextSeg == startSegment && startPos <= limitPos && segmentPos > limitPos )
      {
         if( startSegment == nextSeg )
         {
            ++nextSeg;
            if( nextSeg >= RaceCanvas.track.segments.length )
            {
               nextSeg = 0;
            } //end if
         } //end if
         // Only a drop from a non-negative angle counts: angles 10 then 4 give 6, 10 then -3 give
         // 10, and drops of 2 or less are ignored.
         if( RaceCanvas.track.segments[startSegment].angle >= 0 && RaceCanvas.track.segments[startSegment].angle > RaceCanvas.track.segments[nextSeg].angle )
         {
            if( RaceCanvas.track.segments[nextSeg].angle >= 0 )
            {
               gapBoost = RaceCanvas.track.segments[startSegment].angle - RaceCanvas.track.segments[nextSeg].angle;
            } //end if
            else
            {
               gapBoost = RaceCanvas.track.segments[startSegment].angle;
            } //end else
            if( gapBoost <= 2 )
            {
               gapBoost = 0;
            }
         } //end if
      } //end if
      updateSmoothing( step );
      updateSprites();
      return;
   } //advance
   
   /**
    * Advances the car by one tick of step time; the reset key is cleared when used, so one press
    * resets once and starts a 20-tick warmup.
    */
   public void update( int step )
   {
      if( warmup > 0 )
      {
         --warmup;
      } //end if
      if( speed > 7680 )
      {
         blinkOn = !blinkOn;
      } //end if
      else
      {
         blinkOn = false;
      } //end else
      if( state != 2 && state != 3 && RaceCanvas.keyResetHeld )
      {
         RaceCanvas.keyResetHeld = false;
         reset();
         warmup = 20;
      } //end if
      updateGains();
      updateForces( step );
      integrate( step );
      updateStage();
      advance( step );
      // The segment angle linearly interpolated toward the next segment (wrapping to 0) by
      // segmentPos/width.
      interpValue = RaceCanvas.track.segments[segment].angle + ( RaceCanvas.track.segments[( segment + 1 ) % RaceCanvas.track.segments.length].angle - RaceCanvas.track.segments[segment].angle ) * segmentPos / RaceCanvas.track.segments[segment].width;
      updateStride( step );
      updateBeat( step );
      updateEffect( step );
      return;
   } //update
   
   /**
    * Runs the overlay effect timer, starts new effects when idle, and cancels the running one if
    * its condition lapses. Effect 0 plays once, in state 0 on the surface with frame 0, and
    * effectPlayed stops it repeating. Effects 1 and 2 play for frames 6..11 (stages 2 and 3 or 5
    * and 6), and the side follows the stage.
    */
   public void updateEffect( int step )
   {
      if( effectState != -1 )
      {
         effectTime += step;
         if( effectTime >= effectDuration )
         {
            effectState = -1;
         } //end if
      } //end if
      if( state != 2 && state != 3 && effectState == -1 )
      {
         if( state == 0 )
         {
            if( onTrack && spriteFrame == 0 && lateralAccel == 0 && !effectPlayed )
            {
               effectPlayed = true;
               effectState = 0;
               effectTime = 0;
               effectDuration = 1024;
            } //end if
         } //end if
         else if( spriteFrame >= 6 && spriteFrame <= 11 )
         {
            effectTime = 0;
            effectDuration = 256;
            effectState = (short)( stage < 4 ? 1 : 2 );
         } //end else
      } //end if
      switch( effectState )
      {
      case 0:
         if( state != 0 || spriteFrame != 0 )
         {
            effectState = -1;
         } //end if
         break;
      case 1:
         if( spriteFrame < 6 || spriteFrame > 11 || stage >= 4 )
         {
            effectState = -1;
         } //end if
         break;
      case 2:
         if( spriteFrame < 6 || spriteFrame > 11 || stage < 4 )
         {
            effectState = -1;
         } //end if
         break;
      } //end switch
      return;
   } //updateEffect
   
   /**
    * Advances the race clock and, in state 0, steps through race states 4, 5 and 6 every 1024
    * until 4096 starts the race. It detects checkpoints, scores splits in mode 0, counts laps and
    * builds the finish texts. Checkpoints are taken in the order 1, 2, 0, 1 and so on.
    */
   public void updateBeat( int step )
   {
      if( state != 2 )
      {
         RaceCanvas.elapsedMillis += step;
      } //end if
      if( state == 0 )
      {
         if( RaceCanvas.elapsedMillis >= 4096 )
         {
            state = 1;
            RaceCanvas.elapsedMillis = 0;
            RaceCanvas.startOffset = RaceCanvas.elapsedMillis;
            RaceCanvas.setRaceState( 1, 1024, false );
         } //end if
         else if( RaceCanvas.elapsedMillis >= 3072 )
         {
            RaceCanvas.setRaceState( 6, 1024, false );
         } //end if
         else if( RaceCanvas.elapsedMillis >= 2048 )
         {
            RaceCanvas.setRaceState( 5, 1024, false );
         } //end if
         else if( RaceCanvas.elapsedMillis >= 1024 )
         {
            RaceCanvas.setRaceState( 4, 1024, false );
         }
      } //end if
      // A checkpoint counts only if the car is at most half the track past it. For example, with
      // 100 segments and checkpoint 0, segment 5 triggers but segment 60 does not; this keeps the
      // wrap from firing early.
      if( segment >= RaceCanvas.track.checkpoints[nextCheckpoint] && segment - RaceCanvas.track.checkpoints[nextCheckpoint] < RaceCanvas.track.segments.length >> 1 )
      {
         if( GameData.getSaveByte( GameData.modeOffset ) == 0 )
         {
            // Split time since the last checkpoint in units of 1024; beating the target by 3 units
            // scores 3 times the track multiplier.
            long units = RaceCanvas.elapsedMillis - RaceCanvas.startOffset >> 10;
            int slot = ( GameData.getSaveByte( GameData.carOffset ) << 3 ) + GameData.getSaveByte( GameData.trackOffset );
            
            if( units < checkpointTimes[slot * 3 + nextCheckpoint] )
            {
               long mult = GameData.multipliers[GameData.getSaveByte( GameData.trackOffset )];
               
               RaceCanvas.scoreValue = (int)( mult * ( checkpointTimes[slot * 3 + nextCheckpoint] - units ) );
               RaceCanvas.maxScore += RaceCanvas.scoreValue;
            } //end if
         } //end if
         lastTick = RaceCanvas.elapsedMillis;
         if( nextCheckpoint == 0 )
         {
            if( GameData.getSaveByte( GameData.modeOffset ) != 0 )
            {
               // In a non-zero mode, every positive target drops by one per lap.
               shortenCheckpointTimes();
            } //end if
            ++lap;
            if( lap == RaceCanvas.track.lapCount - 1 )
            {
               RaceCanvas.track.startFade();
            } //end if
            if( lap >= RaceCanvas.track.lapCount )
            {
               RaceCanvas.lastChangeMillis = System.currentTimeMillis();
               state = 2;
               // Held at the last lap so that the lap display does not overrun after finishing.
               lap = RaceCanvas.track.lapCount - 1;
               RaceCanvas.maxScore += GameData.pointTable[( GameData.getSaveByte( GameData.carOffset ) << 3 ) + GameData.getSaveByte( GameData.trackOffset )];
               RaceCanvas.resultText = formatTime( RaceCanvas.elapsedMillis, ',' );
               // Centres the text by subtracting half its width, measured as length times the
               // digit cell width.
               RaceCanvas.resultX = RaceCanvas.centerX - RaceCanvas.resultText.length() * RaceCanvas.digitFont.cellWidth / 2;
               RaceCanvas.resultY = RaceCanvas.centerY + 15;
               RaceCanvas.scoreText = "" + RaceCanvas.maxScore;
               RaceCanvas.textX = RaceCanvas.centerX - RaceCanvas.scoreText.length() * RaceCanvas.digitFont.cellWidth / 2;
               RaceCanvas.textY = RaceCanvas.centerY;
            } //end if
         } //end if
         if( state != 2 && state != 3 )
         {
            if( nextCheckpoint == 0 )
            {
               RaceCanvas.setRaceState( 7, 2048, true );
            } //end if
            else
            {
               RaceCanvas.setRaceState( 0, 2048, true );
            } //end else
            // Restarts the split timer so that the next checkpoint is scored on its own leg.
            RaceCanvas.startOffset = RaceCanvas.elapsedMillis;
         } //end if
         ++nextCheckpoint;
         if( nextCheckpoint >= 3 )
         {
            nextCheckpoint = 0;
         } //end if
      } //end if
      return;
   } //updateBeat
   
   /**
    * Splits millis into minutes, seconds and hundredths, zero-padding each below 10, and puts sep
    * once after minutes and twice after seconds. For example, 83456 with ',' gives "01,23,,45".
    */
   public static String formatTime( int millis, char sep )
   {
      StringBuffer buffer = new StringBuffer( 16 );
      int minutes = millis / 60000;
      int seconds = ( millis - minutes * 60000 ) / 1000;
      int hundredths = ( millis - minutes * 60000 - seconds * 1000 ) / 10;
      
      if( minutes < 10 )
      {
         buffer.append( '0' );
      } //end if
      buffer.append( minutes ).append( sep );
      if( seconds < 10 )
      {
         buffer.append( '0' );
      } //end if
      buffer.append( seconds ).append( sep ).append( sep );
      if( hundredths < 10 )
      {
         buffer.append( '0' );
      } //end if
      buffer.append( hundredths );
      return buffer.toString();
   } //formatTime
   
   /**
    * Surface height at segmentPos, interpolated between this segment's height and the next one's;
    * for example, heights 10 and 20 over width 40 at pos 10 give 10 + 100/40 = 12.
    */
   public int interpolatedTarget()
   {
      int next = segment + 1;
      
      if( next >= RaceCanvas.track.segments.length )
      {
         next = 0;
      } //end if
      return RaceCanvas.track.segments[segment].height + segmentPos * ( RaceCanvas.track.segments[next].height - RaceCanvas.track.segments[segment].height ) / RaceCanvas.track.segments[segment].width;
   } //interpolatedTarget
   
   /**
    * Eases smoothLateral toward lateral, snapping to it rather than overshooting, and derives the
    * drawing offsets. Once finished, the step is smoothing/256 of the gap per call, so a gap of 40
    * at factor 128 closes by 20. While racing, that amount is doubled and scaled by step/1024.
    * drawOffset is the height above the surface.
    */
   public void updateSmoothing( int step )
   {
      int next;
      
      if( state == 2 || state == 3 )
      {
         next = smoothLateral + ( ( lateral - smoothLateral ) * ( smoothing & 0xff ) >> 8 );
      } //end if
      else
      {
         next = smoothLateral + ( ( ( lateral - smoothLateral ) * ( smoothing & 0xff ) >> 8 << 1 ) * step >> 10 );
      } //end else
      if( smoothLateral < lateral && next > lateral || smoothLateral > lateral && next < lateral )
      {
         smoothLateral = lateral;
      } //end if
      else
      {
         smoothLateral = next;
      } //end else
      lateralDelta = lateral - smoothLateral;
      drawOffset = position - targetPos;
      frame = 0;
      if( turnLevel == 2 )
      {
         drawOffset -= GameData.nextRandom() % 3 - 1;
      } //end if
      return;
   } //updateSmoothing
   
   /**
    * Places the car so that its centre shifts by half of lateralDelta and it rises with drawOffset
    * and by a quarter of the segment angle. The shadow drops back to the surface and sways with
    * cosine and sine of wrappedPos. The sway grows with height: tiltA 3 at height 20 gives 3 +
    * 3*20/10 = 9. It is clamped to ±16 horizontally and ±2 vertically.
    */
   public void updateSprites()
   {
      int spanA = 4;
      int spanB = 1;
      
      sprite.originX = RaceCanvas.gameX + RaceCanvas.halfWidth - ( sprite.cellWidth >> 1 ) + lateralDelta / 2;
      sprite.originY = RaceCanvas.gameY + RaceCanvas.gameHeight - sprite.cellHeight - RaceCanvas.track.segments[segment].angle / 4 - drawOffset + 1;
      int tiltA = spanA * RaceCanvas.track.cosine( wrappedPos ) >> 15;
      int offA = tiltA + tiltA * ( position - targetPos ) / 10;
      if( offA > spanA << 2 )
      {
         offA = spanA << 2;
      } //end if
      if( offA < -( spanA << 2 ) )
      {
         offA = -( spanA << 2 );
      } //end if
      int tiltB = spanB * RaceCanvas.track.sineTable[wrappedPos] >> 15;
      int offB = tiltB + tiltB * ( position - targetPos ) / 10;
      if( offB > spanB << 1 )
      {
         offB = spanB << 1;
      } //end if
      if( offB < -( spanB << 1 ) )
      {
         offB = -( spanB << 1 );
      } //end if
      shadow.originX = sprite.originX + ( sprite.cellWidth - shadow.cellWidth >> 1 ) + offA;
      shadow.originY = sprite.originY + drawOffset + shadowY[spriteFrame] + offB;
      return;
   } //updateSprites
   
   /**
    * Stops the car in place and drops it from 50 above the surface; segment, lap, checkpoint and
    * clock are kept.
    */
   public void reset()
   {
      slide = 0;
      phase = 0;
      adjust = 0;
      accel = 0;
      pullForce = 0;
      gradient = 0;
      speed = 0;
      lateralAccel = 0;
      lateralSpeed = 0;
      lateral = 0;
      position = targetPos + 50;
      onTrack = false;
      snapped = true;
      tiltBias = 0;
      targetStage = 0;
      stage = 0;
      stepCount = 0;
      pendingCount = 0;
      pendingTotal = 0;
      pendingElapsed = 0;
      turnDir = 0;
      profile = (byte)RaceCanvas.track.segments[segment].brake;
      return;
   } //reset
   
   /**
    * Lays out the ground dust for style 0. barOffset runs from 2 down past 0 during the first half
    * of the timer and is then held at 0. Each wheel starts at its barTable offset, mirrored for
    * stage 4 and above, and spreads outward by up to 10 pixels as the timer runs. On the surface
    * the y gets a small random jitter; in the air it is anchored to the shadow.
    */
   public void layoutMarkers( int step )
   {
      barOffset = (byte)( 3 - 1 - pendingElapsed * ( 3 << 1 ) / pendingTotal );
      if( barOffset < 0 || barOffset >= 3 )
      {
         barOffset = 0;
      } //end if
      for( int i = 0; i < 4; ++i )
      {
         int xi = i << 1;
         int yi = xi + 1;
         // barTable rows hold four (dx, dy) pairs per spriteFrame, so the entry index is (frame*4
         // + wheel)*2.
         byte dx = barTable[( ( spriteFrame << 2 ) + i << 1 ) + 0];
         byte dy = barTable[( ( spriteFrame << 2 ) + i << 1 ) + 1];
         
         if( dx == 127 )
         {
            markers[xi] = 127;
         } //end if
         else
         {
            markers[xi] = (short)( sprite.originX - ( RaceCanvas.track.bandHeight >> 1 ) );
            if( sprite.tint == 0 )
            {
               markers[xi] += dx;
            } //end if
            else
            {
               markers[xi] += sprite.cellWidth - dx;
            } //end else
            if( ( i & 1 ) == 0 )
            {
               markers[xi] -= pendingElapsed * 10 / pendingTotal;
            } //end if
            else
            {
               markers[xi] += pendingElapsed * 10 / pendingTotal;
            } //end else
            if( onTrack )
            {
               markers[yi] = (short)( sprite.originY + dy - 18 + GameData.nextRandom() % 7 );
            } //end if
            else
            {
               markers[yi] = (short)( shadow.originY - ( sprite.cellHeight - dy ) - 18 + GameData.nextRandom() % 7 );
            } //end else
         } //end else
      } //end for
      return;
   } //layoutMarkers
   
   /**
    * Lays out the dust for style 2: the frame follows the timer only at stage 0 and is fixed to 1
    * otherwise. Wheels are nudged inward by fixed amounts, and y sits on the shadow with no
    * jitter.
    */
   public void layoutMarkersAlt( int step )
   {
      barOffset = (byte)( 3 - 1 - pendingElapsed * ( 3 << 1 ) / pendingTotal );
      if( stage == 0 )
      {
         if( barOffset < 0 || barOffset >= 3 )
         {
            barOffset = 0;
         } //end if
      } //end if
      else if( barOffset <= 0 || barOffset >= 3 - 1 )
      {
         barOffset = 1;
      } //end else
      for( int i = 0; i < 4; ++i )
      {
         int xi = i << 1;
         int yi = xi + 1;
         byte dx = barTable[( ( spriteFrame << 2 ) + i << 1 ) + 0];
         byte dy = barTable[( ( spriteFrame << 2 ) + i << 1 ) + 1];
         
         if( dx == 127 )
         {
            markers[xi] = 127;
         } //end if
         else
         {
            markers[xi] = (short)( sprite.originX - ( RaceCanvas.track.bandHeight >> 1 ) );
            if( sprite.tint == 0 )
            {
               markers[xi] += dx;
               if( ( i & 1 ) == 0 )
               {
                  markers[xi] -= 3;
               } //end if
               else
               {
                  ++markers[xi];
               } //end else
            } //end if
            else
            {
               markers[xi] += sprite.cellWidth - dx;
               if( ( i & 1 ) != 0 )
               {
                  --markers[xi];
               } //end if
               else
               {
                  markers[xi] += 3;
               } //end else
            } //end else
            if( ( i & 1 ) == 0 )
            {
               markers[xi] -= pendingElapsed * 10 / pendingTotal;
            } //end if
            else
            {
               markers[xi] += pendingElapsed * 10 / pendingTotal;
            } //end else
            markers[yi] = (short)( shadow.originY - ( sprite.cellHeight - dy ) - 17 );
         } //end else
      } //end for
      return;
   } //layoutMarkersAlt
   
   /**
    * Other styles reuse the style 2 layout.
    */
   public void layoutDefault( int step )
   {
      layoutMarkersAlt( step );
      return;
   } //layoutDefault
   
   /**
    * Requests dust when the car is on the surface and moving, under one of these conditions: style
    * 2 dust already running, an edge or heavy drag, a full steering stage, or braking at low
    * speed. Style 5 is used for low-speed acceleration. It then lays out and times the pending
    * effect. With count 2 and total 1024, stepCount moves from 1 to 2 at elapsed 512, with no
    * reset on that last phase, and everything clears at 1024.
    */
   public void updateStride( int step )
   {
      if( onTrack && speed > 0 && ( pendingCount != 0 && RaceCanvas.track.segmentAlpha[styleIndex] == 2 || turnLevel != 0 || stage == 3 || stage == 6 || speed <= 7680 && accel < 0 ) )
      {
         if( pendingCount != 0 && RaceCanvas.track.segmentAlpha[styleIndex] == 2 )
         {
            requestEffect( 512, 2, profile );
         } //end if
         else
         {
            requestEffect( 1024, 2, profile );
         } //end else
      } //end if
      else if( onTrack && speed > 0 && speed <= 7680 && accel > 0 )
      {
         requestEffect( 1024, 2, 5 );
      } //end else if
      if( pendingCount == 0 )
      {
         return;
      } //end if
      switch( RaceCanvas.track.segmentAlpha[styleIndex] )
      {
      case 0:
         layoutMarkers( step );
         break;
      case 2:
         layoutMarkersAlt( step );
         break;
      default:
         layoutDefault( step );
         break;
      } //end switch
      pendingElapsed += step;
      if( stepCount < pendingCount )
      {
         if( pendingElapsed * pendingCount >= pendingTotal )
         {
            ++stepCount;
            if( stepCount != pendingCount )
            {
               pendingElapsed = 0;
            } //end if
         } //end if
      } //end if
      else if( pendingElapsed >= pendingTotal )
      {
         stepCount = 0;
         pendingCount = 0;
         pendingTotal = 0;
         pendingElapsed = 0;
      } //end else if
      return;
   } //updateStride
   
   /**
    * Accepted when stepCount equals pendingCount, which holds when idle (both 0) and during the
    * final phase (both equal count); styles of 6 or more are ignored.
    */
   public void requestEffect( int total, int count, int style )
   {
      // only starts when no effect is running
      if( stepCount != pendingCount || style >= 6 )
      {
         return;
      } //end if
      pendingElapsed = 0;
      stepCount = 1;
      pendingTotal = total;
      pendingCount = count;
      styleIndex = (byte)style;
      return;
   } //requestEffect
   
   /**
    * Entries already at 0 stay at 0, so targets never go negative.
    */
   public void shortenCheckpointTimes()
   {
      for( int i = 0; i < checkpointTimes.length; ++i )
      {
         if( checkpointTimes[i] > 0 )
         {
            --checkpointTimes[i];
         } //end if
      } //end for
      return;
   } //shortenCheckpointTimes
   
   /**
    * Has an empty body, so calls have no effect.
    */
   public void playSound( int kind, int value, boolean flagA, boolean flagB )
   {
      return;
   } //playSound
} //end class Car
