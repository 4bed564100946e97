/*
 * Loads the real tables through the game's own loaders, from a stopped field screen, and checks
 * every index they hold. checkSprite walks an actor's paths into its frames, then each frame into
 * its sprite parts and images. The unit test loads each type 1 to 12 into slot 0, checks its path
 * groups, its tracks, their anchor events, and the attack ids EnemyAi's state table can pick. The
 * effect test spawns effect kinds 0 to 5 and one hero projectile per layer, then checks every
 * active pooled effect that has images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shipped unit and effect tables, read by BattleHero's own loaders: every unit of the stage
 * layouts stands, walks, attacks, gets hurt, falls and rises from frames, parts and images that
 * exist, and its attacks' events fire within their paths.
 */
public class DataTest {
    /**
     * Frame entry 1 is a four-value box and entries from 2 on name sprite parts; each part is
     * {image, x, y, width, height} and must lie inside its image.
     */
    private static void checkSprite(String what, Actor a) {
        for (int g = 0; g < a.path.length; g++) {
            for (int st = 0; st < a.path[g].length; st++) {
                int f = a.path[g][st][0];
                assertTrue(what + " path " + g + " frame " + f, f >= 0 && f < a.frames.length);
            }
        }
        for (int f = 0; f < a.frames.length; f++) {
            assertTrue(what + " frame " + f + " boxes", a.frames[f].length >= 2 && a.frames[f][1].length == 4);
            for (int k = 2; k < a.frames[f].length; k++) {
                short[] part = a.spriteParts[a.frames[f][k][0]];
                assertEquals(what + " frame " + f + " part", 5, part.length);
                assertNotNull(what + " image " + part[0], a.images[part[0]]);
                assertTrue(what + " frame " + f + " region", part[1] + part[3] <= a.images[part[0]].getWidth()
                        && part[2] + part[4] <= a.images[part[0]].getHeight());
            }
        }
    }

    @Test
    public void everyUnitOfEveryLayoutHasWholeTables() {
        GameScreen s = Emu.field();
        BattleHero battle = s.battle;
        checkSprite("hero", battle.hero);
        int[] groups = {0, 1, 2, 3, 4};
        for (int type = 1; type <= 12; type++) {
            // A layout of a single scripted spawn of this type, so loadStage places it in slot 0.
            battle.stageSpawns = new byte[][] {{(byte) type, 1, 0}};
            battle.totalSpawns = 1;
            battle.loadStage();
            Fighter f = battle.slots[0];
            assertEquals(type, f.unitType);
            checkSprite("type " + type, f);
            for (int g : groups) {
                assertTrue("type " + type + " lacks path group " + g, f.path.length > g);
            }
            // Every attack EnemyAi may pick is a track whose steps play a path and fire events there.
            for (int t = 0; t < f.tracks.length; t++) {
                for (int st = 0; st < f.tracks[t].length; st++) {
                    byte[] step = f.tracks[t][st];
                    // Step byte 1 is a path group and byte 0 an anchor set, or -1 for none; each
                    // event's byte 3 must be a step of that group.
                    assertTrue(step.length >= 14 && step[1] < f.path.length);
                    if (step[0] != -1) {
                        for (byte[] event : f.anchors[step[0]]) {
                            assertTrue("type " + type + " event step", event[3] < f.path[step[1]].length);
                        }
                    }
                }
            }
            // Attack states 1 to 3 with a weight in EnemyAi's decision row play their row's attack id.
            byte[][] states = ((byte[][][]) Emu.get(Emu.get(battle, "enemyAi"), "stateTable"))[type - 1];
            for (int a = 1; a <= 3; a++) {
                // Row 0 of a type's state table holds, at columns 4 to 6, the weights of attacks 1
                // to 3; only weighted attacks must name an existing track.
                if (states[0][3 + a] > 0) {
                    assertTrue("type " + type + " attack " + a, states[a][1] < f.tracks.length);
                }
            }
        }
    }

    @Test
    public void effectsAndProjectilesDrawFromWholeTables() {
        GameScreen s = Emu.field();
        BattleHero battle = s.battle;
        for (byte kind = 0; kind < 6; kind++) {
            battle.spawnEffect(kind, 100, 20, 260, (byte) -2, (byte) 1, (byte) 0);
        }
        Fighter hero = battle.hero;
        for (byte layer = 0; layer < hero.defendData[0].length; layer++) {
            battle.spawnSummon(hero, (byte) 0, 100, 20, 260, (byte) -3, layer);
        }
        Effect[] pool = (Effect[]) Emu.get(battle, "effects");
        int checked = 0;
        for (Effect e : pool) {
            if (e.status == 1 && e.images != null) {
                checkSprite("effect " + e.unitType, e);
                checked++;
            }
        }
        // Exactly five of the six effect kinds, plus every projectile layer, must come out active
        // with images.
        assertEquals(5 + hero.defendData[0].length, checked);
    }
}
