/**
 * Steers an enemy Fighter one tick per update call through a state machine kept on the actor
 * itself. aiState picks the behaviour, stateTimer counts its ticks, and the per-type rows of
 * stateTable and rangeTable supply weights, limits and attack ranges. State 0 rolls to choose an
 * attack approach, an idle pause, a short move or a chase when on screen, and a return into view
 * or a chase when off screen. Most other states run until a tick limit or a distance test, and
 * then reset puts the actor back in state 0. Every test measures against the player Fighter, and
 * all moves go through step.
 */
public final class EnemyAi {

    /**
     * Filled from game.battle.hero on the first update that passes the running checks, and never
     * refreshed here; every distance test reads it.
     */
    private Fighter player;
    private GameScreen game;

    // Per enemy type and attack state: {vertical reach, min horizontal distance, max horizontal distance}
    private short[][][] rangeTable;
    // Per enemy type and AI state: decision weights and timer limits
    private byte[][][] stateTable;
    /**
     * Holds the latest value from roll(); case 0 compares this one draw against several cumulative
     * bands, while the nested rolls for sub-choices overwrite it.
     */
    private int lastRoll;
    /**
     * Scratch sign that only step writes and reads.
     */
    private byte direction;
    /**
     * Range entry of the current attack state, set at the top of cases 1 to 3 and read in the same
     * tick.
     */
    private short[] currentRange;

    public EnemyAi(GameScreen game) {
        // There are twelve type rows, and each holds one to three {reach, min, max} entries for
        // attack states 1 to 3. For unitType 1 in state 1, the entry {8, 10, 60} lets an attack
        // start when the vertical gap is under 8 and the horizontal gap lies strictly between 10
        // and 60.
        this.rangeTable = new short[][][]{{{8, 10, 60}},{{8, 10, 60},{8, 73, 90}},{{8, 10, 130},{8, 90, 163}},{{8, 10, 60},{8, 77, 240}},{{8, 9, 60}},{{8, 0, 60},{8, 65, 240}},{{8, 10, 80},{8, 91, 127}},{{8, 10, 80},{8, 91, 127},{8, 50, 127}},{{8, 30, 67},{8, 30, 91},{8, 80, 240}},{{8, 0, 77},{8, 70, 100},{8, 100, 240}},{{8, 80, 120}},{{8, 20, 64},{8, 63, 131},{8, 21, 125}}};
        // Each type has 13 rows indexed by aiState. Row 0 holds the state-0 weights: [0] to [3],
        // [10] and [11] are cumulative bands for the main choice, [4] to [6] split an attack among
        // states 1 to 3, [8] picks state 6 over 7, and [9] picks 8 over 9. Rows 1 to 3 are {tick
        // limit, attack animation id}, rows 5 to 7 are {tick limit}, and rows 8 and 9 are {tick
        // limit, distance}.
        this.stateTable = new byte[][][]{{{35, 5, 15, 25, 100, 0, 0, 0, 70, 30, 20, 0},{20, 0},new byte[0],new byte[0],new byte[0],{10},{3},{15},{10, 30},{10, 30},new byte[0],new byte[0],new byte[0]},{{35, 5, 10, 30, 50, 50, 0, 0, 70, 30, 15, 5},{20, 0},{20, 1},new byte[0],new byte[0],{10},{3},{8},{10, 40},{10, 30},new byte[0],new byte[0],new byte[0]},{{35, 5, 10, 30, 50, 50, 0, 0, 70, 30, 15, 5},{20, 0},{20, 2},new byte[0],new byte[0],{15},{3},{8},{10, 40},{10, 30},new byte[0],new byte[0],new byte[0]},{{30, 10, 15, 25, 60, 40, 0, 0, 70, 30, 20, 0},{20, 0},{10, 1},new byte[0],new byte[0],{10},{3},{8},{10, 30},{10, 30},new byte[0],new byte[0],new byte[0]},{{35, 5, 25, 15, 100, 0, 0, 0, 70, 30, 20, 0},{20, 0},new byte[0],new byte[0],new byte[0],{10},{3},{8},{10, 30},{10, 30},new byte[0],new byte[0],new byte[0]},{{35, 15, 15, 15, 40, 60, 0, 0, 70, 30, 20, 0},{20, 0},{20, 1},new byte[0],new byte[0],{10},{3},{8},{10, 30},{10, 30},new byte[0],new byte[0],new byte[0]},{{45, 5, 15, 15, 60, 40, 0, 0, 70, 30, 20, 0},{20, 0},{20, 2},new byte[0],new byte[0],{10},{3},{8},{10, 30},{10, 30},new byte[0],new byte[0],new byte[0]},{{35, 5, 15, 30, 60, 10, 30, 0, 70, 30, 15, 0},{20, 0},{20, 2},{20, 1},new byte[0],{10},{3},{8},{10, 30},{10, 30},new byte[0],new byte[0],new byte[0]},{{45, 5, 10, 30, 45, 35, 20, 0, 70, 30, 10, 5},{20, 2},{20, 0},{20, 1},new byte[0],{10},{3},{8},{10, 30},{10, 30},new byte[0],new byte[0],new byte[0]},{{35, 5, 10, 30, 50, 30, 20, 0, 70, 30, 20, 0},{20, 0},{20, 1},{20, 2},new byte[0],{10},{3},{8},{10, 30},{10, 30},new byte[0],new byte[0],new byte[0]},{{20, 25, 35, 20, 60, 0, 0, 0, 70, 30, 20, 0},{20, 0},new byte[0],new byte[0],new byte[0],{10},{3},{8},{10, 30},{10, 30},new byte[0],new byte[0],new byte[0]},{{35, 5, 10, 30, 40, 40, 20, 0, 70, 30, 20, 5},{20, 0},{20, 1},{20, 2},new byte[0],{10},{3},{8},{10, 30},{10, 30},new byte[0],new byte[0],new byte[0]}};
        this.game = game;
    }

    final void update(Fighter actor) {
        // The AI acts only while the game is unpaused, not over and in phase 3; otherwise the
        // branch at the end parks the actor.
        if (!Game.paused && !this.game.world.isGameOver() && this.game.phase == 3) {
            if (this.player == null) {
                this.player = this.game.battle.hero;
            }
            // Rows are indexed by unitType - 1, so unitType must start at 1; aiState picks the
            // row, and states 4, 11 and 12 have empty rows, so their cases must not read
            // states[0].
            byte[] states = this.stateTable[actor.unitType - 1][actor.aiState];
            // Only stateCode 0 or 1 lets the AI decide; for any other stateCode, update leaves the
            // actor alone.
            if (actor.stateCode == 0 || actor.stateCode == 1) {
                // One draw happens every tick whatever the state, and case 0 reads it through
                // lastRoll.
                roll();
                switch (actor.aiState) {
                    case 0:
                        // On screen here means no more than 60 pixels outside either edge of the
                        // camera view.
                        if (actor.baseX >= Game.cameraX - 60 && actor.baseX <= Game.cameraX + Game.viewWidth + 60) {
                            // The tick's roll is tested against cumulative bands. With the
                            // unitType 1 weights 35, 5, 15, 25 and 20, rolls under 35 attack, 35
                            // to 39 idle, 40 to 54 go to state 6 or 7, 55 to 79 go to state 8 or
                            // 9, and 80 up to 100 chase.
                            if (this.lastRoll < states[0]) {
                                // A second roll splits the attack by weights [4] to [6]. For
                                // unitType 2 (50, 50, 0), rolls under 50 give state 1 and rolls
                                // from 50 up to 100 give state 2. A roll past all three bands
                                // leaves aiState at 0.
                                int attackRoll = roll();
                                if (attackRoll < states[4]) {
                                    actor.aiState = (byte) 1;
                                } else if (attackRoll < states[5] + states[4]) {
                                    actor.aiState = (byte) 2;
                                } else if (attackRoll < states[6] + states[5] + states[4]) {
                                    actor.aiState = (byte) 3;
                                }
                            } else if (this.lastRoll < states[1] + states[0]) {
                                actor.aiState = (byte) 5;
                                actor.setAction((byte) 0, (byte) 0, (byte) 0);
                            } else if (this.lastRoll < states[2] + states[1] + states[0]) {
                                // A further roll under weight [8] (70 in every row here) picks
                                // state 6, and anything else picks state 7; the y or x sign comes
                                // from comparing the actor's position with the player's.
                                if (roll() < states[8]) {
                                    actor.aiState = (byte) 6;
                                    actor.setAction((byte) 1, (byte) 0, actor.baseY > this.player.baseY ? (byte) 1 : (byte) -1);
                                } else {
                                    actor.aiState = (byte) 7;
                                    actor.setAction((byte) 1, actor.baseX > this.player.baseX ? (byte) 1 : (byte) -1, (byte) 0);
                                }
                            } else if (this.lastRoll < states[3] + states[2] + states[1] + states[0]) {
                                if (roll() < states[9]) {
                                    actor.aiState = (byte) 8;
                                    actor.setAction((byte) 1, (byte) 0, actor.baseY > this.player.baseY ? (byte) -1 : (byte) 1);
                                } else {
                                    actor.aiState = (byte) 9;
                                    actor.setAction((byte) 1, actor.baseX > this.player.baseX ? (byte) -1 : (byte) 1, (byte) 0);
                                }
                            } else if (this.lastRoll < states[10] + states[3] + states[2] + states[1] + states[0]) {
                                beginChase(actor);
                            } else if (this.lastRoll < states[11] + states[10] + states[3] + states[2] + states[1] + states[0]) {
                                // This last band sets subPhase 2 and action 5 but keeps aiState 0,
                                // so the next eligible tick rolls again.
                                actor.subPhase = 2;
                                actor.setAction((byte) 5, (byte) 0, (byte) 0);
                            }
                            // The timer restarts for the state just chosen, or for state 0 when no
                            // band matched.
                            actor.stateTimer = (byte) 0;
                            return;
                        }
                        // Off screen: walk back into view or chase the player
                        if (this.lastRoll >= 25) {
                            // If the player stands at least 50 pixels inside both view edges,
                            // state 10 walks the actor back using its current moveX; otherwise the
                            // actor chases.
                            if (this.player.baseX >= Game.cameraX + 50 && this.player.baseX <= Game.cameraX + Game.viewWidth - 50) {
                                actor.aiState = (byte) 10;
                                actor.setAction((byte) 1, actor.moveX, (byte) 0);
                            } else {
                                beginChase(actor);
                            }
                        }
                        actor.stateTimer = (byte) 0;
                        return;
                    case 1:
                    case 2:
                    case 3:
                        // aiState - 1 maps states 1 to 3 onto the type's range entries, so a type
                        // can only use as many attack states as it has entries.
                        this.currentRange = this.rangeTable[actor.unitType - 1][actor.aiState - 1];
                        // The actor manoeuvres for up to states[0] ticks (20 for most types) and
                        // resets if no attack has started by then.
                        if (actor.stateTimer < states[0]) {
                            // When inside the vertical reach and nearer than the max distance, the
                            // actor sets the move action if needed, faces by the player's side and
                            // steps toward the player; when farther than the max, avoidHorizontal
                            // handles it.
                            if (Math.abs(this.player.baseY - actor.baseY) < this.currentRange[0]) {
                                if (Math.abs(this.player.baseX - actor.baseX) < this.currentRange[2]) {
                                    if (actor.stateCode != 1) {
                                        actor.setAction((byte) 1, (byte) -1, (byte) 0);
                                    }
                                    if (this.player.baseX < actor.baseX) {
                                        actor.setDirection((byte) 1, (byte) 0);
                                    } else if (this.player.baseX > actor.baseX) {
                                        actor.setDirection((byte) -1, (byte) 0);
                                    }
                                    step(actor, 1);
                                } else {
                                    avoidHorizontal(actor);
                                }
                            } else if (Math.abs(this.player.baseX - actor.baseX) > this.currentRange[1]) {
                                // This branch runs when the actor is out of vertical reach but
                                // beyond the min distance. It moves vertically only while also
                                // within the max, and a negative max would lift that limit.
                                if (this.currentRange[2] < 0 || Math.abs(this.player.baseX - actor.baseX) < this.currentRange[2]) {
                                    avoidVertical(actor);
                                }
                            } else if (roll() < 50) {
                                avoidHorizontal(actor);
                            } else {
                                avoidVertical(actor);
                            }
                            // In attack range: start the attack animation
                            if (Math.abs(this.player.baseY - actor.baseY) < this.currentRange[0]
                                    && Math.abs(this.player.baseX - actor.baseX) > this.currentRange[1]
                                    && (this.currentRange[2] < 0 || Math.abs(this.player.baseX - actor.baseX) < this.currentRange[2])) {
                                step(actor, 1);
                                // The animation id comes from the state row. frameLength reads the
                                // actor's frameTable entry for that id when the table exists, and
                                // stays 0 otherwise.
                                byte animId = states[1];
                                actor.setDirection((byte) 0, (byte) 0);
                                actor.frameIndex = (byte) 0;
                                actor.setAnimation(animId, actor.animSpeed);
                                // stateCode 6 is outside the 0/1 states that enter this switch, so
                                // the AI does not run until something else puts the actor back to
                                // 0 or 1.
                                actor.stateCode = (byte) 6;
                                actor.pathStep = (byte) 0;
                                actor.frameTimer = (byte) 0;
                                actor.finished = false;
                                actor.frameLength = (byte) 0;
                                if (actor.frameTable != null) {
                                    actor.frameLength = actor.frameTable[animId];
                                }
                                // Because reset runs before the stateTimer++ below, the actor
                                // leaves this tick in aiState 0 with stateTimer 1.
                                EnemyAi.reset(actor);
                            }
                            actor.stateTimer++;
                            break;
                        }
                        // The tick limit ran out with no attack started.
                        EnemyAi.reset(actor);
                        return;
                    case 5:
                        // State 5 idles for states[0] ticks (10, or 15 for unitType 3) and then
                        // resets.
                        if (actor.stateTimer < states[0]) {
                            actor.stateTimer++;
                            return;
                        }
                        EnemyAi.reset(actor);
                        return;
                    case 6:
                        // State 6 only waits out its limit (3 ticks in every row); the move itself
                        // was started by setAction in case 0.
                        if (actor.stateTimer < states[0]) {
                            actor.stateTimer++;
                            return;
                        }
                        EnemyAi.reset(actor);
                        return;
                    case 7:
                        // State 7 steps with -1, which step turns into a move away from the
                        // player, for 15 ticks on unitType 1 and 8 ticks on the others.
                        if (actor.stateTimer < states[0]) {
                            step(actor, -1);
                            actor.stateTimer++;
                            return;
                        }
                        EnemyAi.reset(actor);
                        return;
                    case 8:
                        if (actor.stateTimer < states[0]) {
                            // When level with the player (gap under 4), the actor resets if the
                            // horizontal gap is already under states[1] (40 for unitTypes 2 and 3,
                            // 30 otherwise), or else faces the player's side. While it is not
                            // level, it keeps stepping toward the player.
                            if (Math.abs(this.player.baseY - actor.baseY) < 4) {
                                if (Math.abs(this.player.baseX - actor.baseX) < states[1]) {
                                    EnemyAi.reset(actor);
                                } else if (this.player.baseX > actor.baseX) {
                                    actor.setDirection((byte) 1, (byte) 0);
                                } else {
                                    actor.setDirection((byte) -1, (byte) 0);
                                }
                            } else {
                                step(actor, 1);
                            }
                            actor.stateTimer++;
                            return;
                        }
                        EnemyAi.reset(actor);
                        return;
                    case 9:
                        if (actor.stateTimer < states[0]) {
                            // This mirrors state 8 with the axes swapped. Once within 30
                            // horizontally, the actor resets if it is also within 4 vertically, or
                            // else faces the player on y; while farther away, it steps toward the
                            // player.
                            if (Math.abs(this.player.baseX - actor.baseX) < states[1]) {
                                if (Math.abs(this.player.baseY - actor.baseY) < 4) {
                                    EnemyAi.reset(actor);
                                } else if (this.player.baseY > actor.baseY) {
                                    actor.setDirection((byte) 0, (byte) 1);
                                } else {
                                    actor.setDirection((byte) 0, (byte) -1);
                                }
                            } else {
                                step(actor, 1);
                            }
                            actor.stateTimer++;
                            return;
                        }
                        EnemyAi.reset(actor);
                        return;
                    case 10:
                        // This increment and the one below add two per tick, so the timer reaches
                        // 30 on the 15th tick and the 16th tick resets.
                        actor.stateTimer++;
                        // The actor walks back while more than 50 pixels past either view edge;
                        // once it is inside, reset ends the state at once.
                        if (actor.baseX < Game.cameraX - 50) {
                            step(actor, 1);
                            actor.setDirection((byte) 1, (byte) 0);
                        } else if (actor.baseX > Game.cameraX + Game.viewWidth + 50) {
                            step(actor, 1);
                            actor.setDirection((byte) -1, (byte) 0);
                        } else {
                            EnemyAi.reset(actor);
                        }
                        if (actor.stateTimer < 30) {
                            actor.stateTimer++;
                            return;
                        }
                        EnemyAi.reset(actor);
                        return;
                    case 11:
                        // Within 15 pixels of the player vertically, the actor moves on y. It is
                        // pushed off the top or bottom band when the player is near that band, and
                        // otherwise the direction comes from comparing the actor's y with the
                        // player's.
                        if (Math.abs(actor.baseY - this.player.baseY) < 15) {
                            if (this.player.baseY < Game.viewTop + 22) {
                                actor.setDirection((byte) 0, (byte) 1);
                            } else if (this.player.baseY > Game.viewBottom - 48) {
                                actor.setDirection((byte) 0, (byte) -1);
                            } else if (actor.baseY < this.player.baseY) {
                                actor.setDirection((byte) 0, (byte) -1);
                            } else {
                                actor.setDirection((byte) 0, (byte) 1);
                            }
                        } else if (actor.baseX <= this.player.baseX + 40 && actor.facingRight) {
                            // The actor keeps walking in the facing set by beginChase until it is
                            // more than 40 pixels past the player. With the player at x 100 and
                            // the actor facing right, the walk continues up to x 140.
                            step(actor, 1);
                            actor.setDirection((byte) 1, (byte) 0);
                        } else if (actor.baseX >= this.player.baseX - 40 && !actor.facingRight) {
                            step(actor, 1);
                            actor.setDirection((byte) -1, (byte) 0);
                        } else {
                            EnemyAi.reset(actor);
                        }
                        // The chase ends after 30 ticks even if the player was not passed.
                        if (actor.stateTimer < 30) {
                            actor.stateTimer++;
                            return;
                        }
                        EnemyAi.reset(actor);
                        return;
                    case 12:
                        // This state has no row and no timer. While stateCode is not 1, it issues
                        // the move action with x sign -1 in the left half of the view and 1 in the
                        // right half, and it never resets itself here.
                        if (actor.stateCode != 1) {
                            if (actor.baseX < Game.cameraX + (Game.viewWidth >> 1)) {
                                actor.setAction((byte) 1, (byte) -1, (byte) 0);
                                return;
                            }
                            actor.setAction((byte) 1, (byte) 1, (byte) 0);
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // When the game is paused, over or in another phase, the actor is parked in idle state 5,
        // and setAction(0, 0, 0) is issued when stateCode is 1. The timer is left as it was.
        if (actor.aiState != 5) {
            actor.aiState = (byte) 5;
            if (actor.stateCode == 1) {
                actor.setAction((byte) 0, (byte) 0, (byte) 0);
            }
        }
    }

    /**
     * Draws with bound 100 from the world's random source and keeps the draw in lastRoll, so
     * update can test one draw against several bands.
     */
    private int roll() {
        this.lastRoll = this.game.world.nextRandom(100);
        return this.lastRoll;
    }

    /**
     * Returns the actor to the state-0 decision with a fresh timer.
     */
    private static void reset(Fighter actor) {
        actor.aiState = (byte) 0;
        actor.stateTimer = (byte) 0;
    }

    /**
     * Faces the actor toward the player (right when the x values are equal), starts the move
     * action and enters state 11, which walks by facingRight.
     */
    private void beginChase(Fighter actor) {
        if (actor.baseX > this.player.baseX) {
            actor.facingRight = false;
        } else {
            actor.facingRight = true;
        }
        actor.stateTimer = (byte) 0;
        actor.setAction((byte) 1, (byte) 0, (byte) 0);
        actor.aiState = (byte) 11;
    }

    /**
     * Sets the move action unless stateCode is already 1, sets x direction -1 when the player is
     * to the left and 1 otherwise, then steps toward the player.
     */
    private void avoidHorizontal(Fighter actor) {
        if (actor.stateCode != 1) {
            actor.setAction((byte) 1, (byte) -1, (byte) 0);
        }
        if (this.player.baseX < actor.baseX) {
            actor.setDirection((byte) -1, (byte) 0);
        } else {
            actor.setDirection((byte) 1, (byte) 0);
        }
        step(actor, 1);
    }

    /**
     * Works the same as avoidHorizontal but on y: the direction is -1 when the player's y is
     * smaller and 1 otherwise, and the step still moves toward the player on x.
     */
    private void avoidVertical(Fighter actor) {
        if (actor.stateCode != 1) {
            actor.setAction((byte) 1, (byte) -1, (byte) 0);
        }
        if (this.player.baseY < actor.baseY) {
            actor.setDirection((byte) 0, (byte) -1);
        } else {
            actor.setDirection((byte) 0, (byte) 1);
        }
        step(actor, 1);
    }

    private void step(Fighter actor, int number) {
        // The sign always comes from the player's relative x, so a number of 1 turns toward the
        // player and -1 away, whatever direction it walks.
        direction = (byte) (this.player.baseX - actor.baseX > 0 ? 1 : -1);
        // With the player at x 50 and the actor at 80, direction is -1, so step(actor, 1) moves by
        // -1 and step(actor, -1) moves by 1; equal x counts as -1.
        actor.moveHorizontal((byte) (direction * number));
    }
}
