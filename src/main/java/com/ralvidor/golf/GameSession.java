package com.ralvidor.golf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Player data persisted in the player record: name, club spec, power and accuracy scales, and
 * score stats.
 */
class GameSession implements Persistable
{
    String playerName = "";
    ClubSpec clubSpec;
    int[] clubIds;
    int powerScale = 90;
    int accuracyScale = 92;
    ScoreStats stats;
    int currentHole;
    Club currentHoleState;
    private int holeCount;
    private int backTeeIndex = -1;
    private int flagIndex = -1;

    public final String toString()
    {
        return this.stats.toString();
    }

    GameSession()
    {
        this.clubSpec = new ClubSpec();
        // Room for at most 14 entries; loadClubOrder rejects longer orders.
        this.clubIds = new int[14];
        this.holeCount = 14;
        loadClubOrder(ClubSpec.CLUB_IDS, ClubSpec.CLUB_COUNT);
        // clubIds must be filled first. This sets the initial currentHoleState.
        selectHole(0);
        this.stats = new ScoreStats();
    }

    final int getHoleCount()
    {
        return this.holeCount;
    }

    final void recordStroke(int par, int score, int par2, int strokes)
    {
        this.stats.recordRound(par, score, par2, strokes);
    }

    /**
     * Field order must match write exactly. The clubIds order and the 17/18 positions are not
     * stored.
     */
    public final void read(DataInputStream dis) throws IOException
    {
        this.playerName = dis.readUTF();
        this.clubSpec.load(dis);
        this.powerScale = dis.readInt();
        this.accuracyScale = dis.readInt();
        this.stats.load(dis);
        this.holeCount = dis.readInt();
    }

    public final void write(DataOutputStream dos) throws java.io.IOException
    {
        dos.writeUTF(this.playerName);
        this.clubSpec.save(dos);
        dos.writeInt(this.powerScale);
        dos.writeInt(this.accuracyScale);
        this.stats.save(dos);
        dos.writeInt(this.holeCount);
    }

    final void applyShot(ColorValues state, int clubId)
    {
        this.currentHoleState.applyClub(state, this.powerScale, this.accuracyScale, clubId);
    }

    final int getProgressPercent()
    {
        // For example, strength 50 at powerScale 90 gives 45.
        return (this.currentHoleState.getStrength() * this.powerScale) / 100;
    }

    // Copies the order and remembers where the entries 17 and 18 sit
    private final boolean loadClubOrder(int[] order, int count)
    {
        // Sizes outside 1-14 are rejected before any state is touched.
        if (count <= 0 || count > 14)
            return false;
        this.holeCount = count;
        // Walks backwards, so if 17 or 18 appear twice the lowest index is kept.
        int i = count - 1;
        while (i >= 0)
        {
            int val = order[i];
            // Only 0-18 is accepted. On a bad value, entries above i are already copied and
            // holeCount is already changed.
            if (val < 0 || val > 18)
            {
                return false;
            }
            this.clubIds[i] = val;
            if (val == 17)
            {
                this.flagIndex = i;
            }
            else if (val == 18)
            {
                this.backTeeIndex = i;
            }
            i--;
        }
        return true;
    }

    final Club selectHole(int value)
    {
        this.currentHole = value;
        this.currentHoleState = this.clubSpec.configure(this.clubIds[value], this.currentHoleState);
        return this.currentHoleState;
    }

    final int getCurrentHole()
    {
        return this.currentHole;
    }

    final Club getBackTee()
    {
        // -1 means the order holds no 18. Otherwise that entry also becomes the current hole.
        return (this.backTeeIndex == -1) ? (Club)null : selectHole(this.backTeeIndex);
    }

    final Club getFlag()
    {
        return (this.flagIndex == -1) ? (Club)null : selectHole(this.flagIndex);
    }

    final Club getCurrentHoleState()
    {
        return this.currentHoleState;
    }

    final Club nextHole()
    {
        this.currentHole++;
        // Wraps around; with 14 entries, index 13 moves to 0.
        if (this.currentHole >= this.holeCount)
        {
            this.currentHole = 0;
        }
        // Unlike selectHole, the result is not stored in currentHoleState.
        return this.clubSpec.configure(this.clubIds[this.currentHole], this.currentHoleState);
    }

    final Club previousHole()
    {
        this.currentHole--;
        if (this.currentHole < 0)
        {
            this.currentHole = this.holeCount - 1;
        }
        return this.clubSpec.configure(this.clubIds[this.currentHole], this.currentHoleState);
    }
}
