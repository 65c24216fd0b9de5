/*
 * Accumulates a player's round results; load and save stream every field in one fixed order, so
 * both must change together or stored records are misread.
 */
package com.ralvidor.golf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ScoreStats
{
    private int totalStrokes;
    private int totalPar;
    private int[] courseCounts;
    private int[] holeCounts;
    private int rounds;
    private int wins;
    /**
     * -1 means no round recorded yet; the first recordRound replaces it.
     */
    private int bestScore = -1;
    private int streak;
    private int lastScore;

    ScoreStats()
    {
        // These lengths are part of the stored format, since load and save loop over them.
        this.courseCounts = new int[3];
        this.holeCounts = new int[10];
    }

    final void load(DataInputStream dis) throws IOException
    {
        this.totalStrokes = dis.readInt();
        this.totalPar = dis.readInt();
        int i = 0;
        while (i < this.courseCounts.length)
        {
            this.courseCounts[i] = dis.readInt();
            i++;
        }
        i = 0;
        while (i < this.holeCounts.length)
        {
            this.holeCounts[i] = dis.readInt();
            i++;
        }
        this.rounds = dis.readInt();
        this.wins = dis.readInt();
        this.bestScore = dis.readInt();
        this.streak = dis.readInt();
        this.lastScore = dis.readInt();
    }

    final void save(DataOutputStream dos) throws IOException
    {
        dos.writeInt(this.totalStrokes);
        dos.writeInt(this.totalPar);
        int i = 0;
        while (i < this.courseCounts.length)
        {
            dos.writeInt(this.courseCounts[i]);
            i++;
        }
        i = 0;
        while (i < this.holeCounts.length)
        {
            dos.writeInt(this.holeCounts[i]);
            i++;
        }
        dos.writeInt(this.rounds);
        dos.writeInt(this.wins);
        dos.writeInt(this.bestScore);
        dos.writeInt(this.streak);
        dos.writeInt(this.lastScore);
    }

    final void recordRound(int strokes, int place, int prize, int variant)
    {
        // Places 1 to 3 count into courseCounts, e.g. place 2 increments courseCounts[1]; any
        // place still adds to totalPar.
        if (place >= 1 && place <= this.courseCounts.length)
        {
            this.courseCounts[place - 1]++;
        }
        // A lower stroke count or the first round sets bestScore, e.g. best 72 then 70 makes it
        // 70, while 75 leaves it.
        if (strokes < this.bestScore || this.bestScore == -1)
        {
            this.bestScore = strokes;
        }
        this.totalStrokes += strokes;
        this.totalPar += place;
        this.rounds++;
    }
}
