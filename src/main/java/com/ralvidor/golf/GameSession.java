/*
 * Holds one player's persistent golf setup: name, club specification, power and accuracy scales,
 * score statistics and an ordered bag of club ids. A cursor into that order picks a club, and
 * clubSpec.configure builds it from the id, given the previous Club. Shots and the progress value
 * go through currentClub. read and write stream the same fields in the same order, so the two must
 * change together.
 */
package com.ralvidor.golf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class GameSession implements Persistable
{
    String playerName = "";
    ClubSpec clubSpec;
    int[] clubIds;
    /**
     * Percent applied to club strength, e.g. 90 yields 90% of it in getProgressPercent.
     */
    int powerScale = 90;
    int accuracyScale = 92;
    ScoreStats stats;
    int clubIndex;
    Club currentClub;
    private int clubCount;
    private int putterIndex = -1;
    private int sandWedgeIndex = -1;

    public final String toString()
    {
        return this.stats.toString();
    }

    GameSession()
    {
        this.clubSpec = new ClubSpec();
        // Room for 14 clubs, the upper bound loadClubOrder accepts.
        this.clubIds = new int[14];
        this.clubCount = 14;
        loadClubOrder(ClubSpec.CLUB_IDS, ClubSpec.CLUB_COUNT);
        // clubIds must be filled first. This sets the initial currentClub.
        selectClub(0);
        this.stats = new ScoreStats();
    }

    final int getClubCount()
    {
        return this.clubCount;
    }

    /**
     * Forwards to ScoreStats without touching club state.
     */
    final void recordRound(int strokes, int place, int prize, int variant)
    {
        this.stats.recordRound(strokes, place, prize, variant);
    }

    /**
     * clubIds and the putter and sand wedge indexes are not read here, so they keep the
     * constructor's default order.
     */
    public final void read(DataInputStream dis) throws IOException
    {
        this.playerName = dis.readUTF();
        this.clubSpec.load(dis);
        this.powerScale = dis.readInt();
        this.accuracyScale = dis.readInt();
        this.stats.load(dis);
        this.clubCount = dis.readInt();
    }

    public final void write(DataOutputStream dos) throws java.io.IOException
    {
        dos.writeUTF(this.playerName);
        this.clubSpec.save(dos);
        dos.writeInt(this.powerScale);
        dos.writeInt(this.accuracyScale);
        this.stats.save(dos);
        dos.writeInt(this.clubCount);
    }

    final void applyShot(ColorValues swing, int lie)
    {
        this.currentClub.applyClub(swing, this.powerScale, this.accuracyScale, lie);
    }

    final int getProgressPercent()
    {
        // Integer percent of the current club's strength, e.g. strength 50 at scale 90 gives 4500
        // / 100 = 45.
        return (this.currentClub.getStrength() * this.powerScale) / 100;
    }

    // Copies the order and remembers where the entries 17 and 18 sit
    private final boolean loadClubOrder(int[] order, int count)
    {
        if (count <= 0 || count > 14)
            return false;
        this.clubCount = count;
        int i = count - 1;
        while (i >= 0)
        {
            int val = order[i];
            // Only 0-18 is accepted. On a bad value, entries above i are already copied and
            // clubCount is already changed.
            if (val < 0 || val > 18)
            {
                return false;
            }
            this.clubIds[i] = val;
            if (val == 17)
            {
                this.sandWedgeIndex = i;
            }
            else if (val == 18)
            {
                this.putterIndex = i;
            }
            i--;
        }
        return true;
    }

    final Club selectClub(int value)
    {
        // value must lie in 0 to clubCount - 1; it is used as an array index without a range
        // check.
        this.clubIndex = value;
        this.currentClub = this.clubSpec.configure(this.clubIds[value], this.currentClub);
        return this.currentClub;
    }

    final int getClubIndex()
    {
        return this.clubIndex;
    }

    final Club getPutter()
    {
        // -1 means the order holds no 18. Otherwise that entry also becomes the current club.
        return (this.putterIndex == -1) ? null : selectClub(this.putterIndex);
    }

    final Club getSandWedge()
    {
        return (this.sandWedgeIndex == -1) ? null : selectClub(this.sandWedgeIndex);
    }

    final Club getCurrentClub()
    {
        return this.currentClub;
    }

    final Club nextClub()
    {
        // Wraps to the first club past the last, e.g. with 14 clubs index 13 steps to 0.
        this.clubIndex++;
        if (this.clubIndex >= this.clubCount)
        {
            this.clubIndex = 0;
        }
        // Unlike selectClub, the result is not stored in currentClub.
        return this.clubSpec.configure(this.clubIds[this.clubIndex], this.currentClub);
    }

    final Club previousClub()
    {
        // Wraps to the last club, e.g. index 0 steps back to clubCount - 1.
        this.clubIndex--;
        if (this.clubIndex < 0)
        {
            this.clubIndex = this.clubCount - 1;
        }
        return this.clubSpec.configure(this.clubIds[this.clubIndex], this.currentClub);
    }
}
