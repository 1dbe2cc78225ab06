/* The rules of game.c: sowing, the skipped store, the extra turn, capture, the end and the computer. */
#include <assert.h>
#include <stdio.h>
#include <string.h>
#include "game.h"

static void set(Game *g, const int *pits, int turn) {
	memcpy(g->pit, pits, sizeof g->pit);
	g->turn = turn;
	g->over = 0;
}

int main(void) {
	Game g;
	int i, moves, seeds;
	game_start(&g, 4, 0);
	// Sowing counter-clockwise from pit 0 ends in pit 4: the other player's turn.
	assert(game_move(&g, 0) && g.pit[0] == 0 && g.pit[4] == 5 && g.pit[6] == 0 && g.turn == 1);
	// Not the turn's own pit, or an empty one: refused, nothing changes.
	assert(!game_move(&g, 2) && !game_move(&g, 13) && g.turn == 1);
	// Pit 9's last seed falls in the own store: another turn.
	assert(game_move(&g, 9) && g.pit[13] == 1 && g.turn == 1);
	assert(!game_move(&g, 9));
	// Capture: the last seed in the own empty pit 3 takes the 5 seeds of pit 9.
	set(&g, (const int[]){ 0, 2, 0, 0, 1, 1, 0, 1, 1, 5, 1, 1, 1, 0 }, 0);
	assert(game_move(&g, 1) && g.pit[3] == 0 && g.pit[9] == 0 && g.pit[6] == 6 && g.turn == 1);
	// No capture when the pit opposite is empty.
	set(&g, (const int[]){ 0, 2, 0, 0, 1, 1, 0, 1, 1, 0, 1, 1, 1, 0 }, 0);
	assert(game_move(&g, 1) && g.pit[3] == 1 && g.pit[6] == 0);
	// The other's store is skipped: 13 seeds from pit 12 go round, past store 6, back to the
	// emptied pit 12, which then captures pit 0.
	set(&g, (const int[]){ 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 13, 0 }, 1);
	assert(game_move(&g, 12) && g.pit[6] == 0 && g.pit[12] == 0 && g.pit[0] == 0 && g.pit[13] == 4);
	// One side empty: the game ends and the rest goes to its owner.
	set(&g, (const int[]){ 0, 0, 0, 0, 0, 1, 10, 2, 0, 3, 0, 0, 0, 20 }, 0);
	assert(game_move(&g, 5) && g.over && g.pit[6] == 11 && g.pit[13] == 25 && !game_move(&g, 7));
	// The computer takes the capture and, whatever the depth, plays only legal moves to the end.
	set(&g, (const int[]){ 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 1, 0 }, 1);
	assert(game_best_move(&g, 1) == 10);
	for(i = 1; i <= 9; i += 2) {
		game_start(&g, 4, 0);
		for(moves = 0; !g.over; moves++) {
			assert(game_move(&g, game_best_move(&g, i)) && moves < 200);
		}
		for(seeds = 0, moves = 0; moves < BOARD; moves++) {
			seeds += g.pit[moves];
		}
		assert(seeds == 48 && g.pit[6] + g.pit[13] == 48);
	}
	puts("game_test: 1 passed, 0 failed");
	return 0;
}
