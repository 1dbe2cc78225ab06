#include "game.h"

void game_start(Game *g, int num, int first) {
	int i;
	for(i = 0; i < BOARD; i++) {
		g->pit[i] = (i % 7 == PITS) ? 0 : num;
	}
	g->turn = first;
	g->over = 0;
}

static int side(const Game *g, int player) {
	int i, sum = 0;
	for(i = 0; i < PITS; i++) {
		sum += g->pit[7 * player + i];
	}
	return sum;
}

int game_move(Game *g, int pit) {
	int p = g->turn, own = STORE(p), i = pit, seeds, player;
	if(g->over || pit < 0 || pit / 7 != p || pit == own || !g->pit[pit]) {
		return 0;
	}
	seeds = g->pit[pit];
	g->pit[pit] = 0;
	while(seeds) {
		i = (i + 1) % BOARD;
		if(i != STORE(!p)) {
			g->pit[i]++;
			seeds--;
		}
	}
	// The last seed in one's own empty pit takes it and the seeds opposite.
	if(i / 7 == p && i != own && g->pit[i] == 1 && g->pit[12 - i]) {
		g->pit[own] += 1 + g->pit[12 - i];
		g->pit[i] = g->pit[12 - i] = 0;
	}
	if(i != own) {
		g->turn = !p;
	}
	if(!side(g, 0) || !side(g, 1)) {
		for(player = 0; player < 2; player++) {
			g->pit[STORE(player)] += side(g, player);
			for(i = 0; i < PITS; i++) {
				g->pit[7 * player + i] = 0;
			}
		}
		g->over = 1;
	}
	return 1;
}

/* Negamax with alpha-beta: the store difference as the player to move sees it. */
static int search(const Game *g, int depth, int alpha, int beta, int *best_pit) {
	int p = g->turn, i, value, best = -1000;
	if(g->over || !depth) {
		return g->pit[STORE(p)] - g->pit[STORE(!p)];
	}
	for(i = 7 * p; i < 7 * p + PITS && alpha < beta; i++) {
		Game next = *g;
		if(!game_move(&next, i)) {
			continue;
		}
		value = (next.turn == p) ? search(&next, depth - 1, alpha, beta, 0)
			: -search(&next, depth - 1, -beta, -alpha, 0);
		if(value > best) {
			best = value;
			if(best_pit) {
				*best_pit = i;
			}
		}
		if(best > alpha) {
			alpha = best;
		}
	}
	return best;
}

int game_best_move(const Game *g, int depth) {
	int pit = -1;
	search(g, depth, -1000, 1000, &pit);
	return pit;
}
