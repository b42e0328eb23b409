/*
 * Holds a set of PromiseGroup queues and hands out promises with a weighted round robin over the
 * groups. poll asks nextGroup for a group and takes from it; a group found empty is dropped from
 * the set and its token zeroed, and the loop repeats until a promise is found or no group is left.
 * Tokens are rebuilt from the current set at the end of each round, giving each group turns in
 * proportion to its weight. The callable entry points are synchronized on the queue, and
 * onAddGroup and onRemoveGroup are empty hooks for subclasses.
 */
package com.telmelix.base.core.impl;

import java.util.HashSet;

class PromiseQueue
{
    /**
     * One group's remaining turns in the current round.
     */
    static class Token
    {
        PromiseGroup group;

        int use = 0;
    }

    /**
     * A HashSet, so the order of tokens in a round follows hashing and not the order groups were
     * added.
     */
    HashSet<PromiseGroup> mGroupSet = new HashSet<>();


    /**
     * Fires no onRemoveGroup, and tokens already built still list the group until the next
     * resetToken.
     */
    synchronized void deleate(PromiseGroup promiseGroup)
    {
        mGroupSet.remove(promiseGroup);
    }

    /**
     * Linear scan by ID.intValue(); returns null when no group has that id.
     */
    synchronized PromiseGroup findGroup(int groupId)
    {
        for (PromiseGroup group : mGroupSet)
        {
            if (group != null)
            {
                if (group.ID.intValue() == groupId)
                {
                    return group;
                }
            }
        }
        return null;
    }

    synchronized void addFirst(PromiseGroup group, PromiseImpl promise)
    {
        // A group is registered on its first promise, but it only gets turns once resetToken next
        // runs.
        if (!mGroupSet.contains(group))
        {
            mGroupSet.add(group);
            onAddGroup(group);
        }
        group.addFirst(promise);
    }

    synchronized void addLast(PromiseGroup group, PromiseImpl promise)
    {
        if (!mGroupSet.contains(group))
        {
            mGroupSet.add(group);
            onAddGroup(group);
        }
        group.addLast(promise);
    }

    protected void onAddGroup(PromiseGroup group)
    {
    }

    protected void onRemoveGroup(PromiseGroup group)
    {
    }

    synchronized int getPromiseCount()
    {
        int size = 0;
        for (PromiseGroup group : mGroupSet)
        {
            size += group.getPromiseCount();
        }
        return size;
    }


    /**
     * Sums getQueueSize of each group, while getPromiseCount above sums each group's
     * getPromiseCount.
     */
    synchronized int getWaitingSize()
    {
        int size = 0;
        for (PromiseGroup group : mGroupSet)
        {
            size += group.getQueueSize();
        }
        return size;
    }

    synchronized PromiseImpl poll()
    {
        // The loop ends because each group found empty leaves mGroupSet, and once the set is empty
        // a reset leaves no tokens and nextGroup returns null.
        while (true)
        {
            PromiseGroup group = nextGroup();
            if (group == null)
            {
                return null;
            }
            PromiseImpl promise = pollAndRemove(group);
            if (promise != null)
            {
                return promise;
            }
        }
    }

    private PromiseImpl pollAndRemove(PromiseGroup group)
    {
        if (group != null)
        {
            PromiseImpl promise = group.poll();
            if (promise == null)
            {
                // Zeroing the token makes the next nextGroup call move past this group instead of
                // picking it again.
                setTokenUseZero(group);
                if (mGroupSet.remove(group))
                {
                    onRemoveGroup(group);
                }
            }
            return promise;
        }
        return null;
    }

    private int mTokenIndex = 0;

    private Token[] tokens;

    /**
     * While the current token has turns, one is used up and its group is returned. At zero the
     * token is marked -1 and the index moves on, and past the end the tokens are rebuilt from the
     * current set. Example: tokens A:2, B:4 give A, A, B, B, B, B, then a rebuild.
     */
    private synchronized PromiseGroup nextGroup()
    {
        if (tokens == null || tokens.length <= mTokenIndex)
        {
            resetToken();
        }
        else
        {
            if (tokens[mTokenIndex].use == 0)
            {
                tokens[mTokenIndex].use--;
                mTokenIndex++;
                if (tokens.length <= mTokenIndex)
                {
                    resetToken();
                }
            }
        }
        if (tokens != null && tokens.length > mTokenIndex)
        {
            Token token = tokens[mTokenIndex];
            if (token.use <= 0)
            {
                // A token the index moves onto was built with at least 2 turns whenever every
                // weight is above 0.001, so reaching this throw means the tokens are in an
                // unexpected state.
                throw new RuntimeException("unexpect error");
            }
            token.use--;
            return token.group;
        }
        else
        {
            return null;
        }
    }

    private float getWeight(Integer groupId)
    {
        return 50;
    }

    private void resetToken()
    {
        PromiseGroup[] lists = mGroupSet.toArray(new PromiseGroup[0]);
        mTokenIndex = 0;
        if (lists.length == 0)
        {
            tokens = null;
            return;
        }
        Token[] tokens = new Token[lists.length];
        float minWeight = Float.MAX_VALUE;
        for (int i = 0; i < lists.length; i++)
        {
            PromiseGroup group = lists[i];
            if (group == null)
            {
                continue;
            }
            Token token = new Token();
            token.group = group;
            float weight = group.getWeight();
            if (weight < minWeight)
            {
                minWeight = weight;
            }
            tokens[i] = token;
        }
        // The unit is just under half the smallest weight, so the lightest group gets 2 turns.
        // Example: weights 50 and 100 give a unit of 24.9995, then 50/24.9995 = 2.00004, which
        // truncates to 2, and 100/24.9995 = 4.00008, which truncates to 4.
        float unitWieght = (minWeight - 0.001f) / 2;
        for (Token token : tokens)
        {
            token.use = (int) (token.group.getWeight() / unitWieght);
        }
        this.tokens = tokens;
    }


    /**
     * Does nothing when there are no tokens or the group has none; otherwise only the first token
     * of that group is zeroed.
     */
    private void setTokenUseZero(PromiseGroup group)
    {
        Token[] tokens = this.tokens;
        if (tokens != null)
        {
            for (Token t : tokens)
            {
                if (t.group == group)
                {
                    t.use = 0;
                    return;
                }
            }
        }
    }
}
