/*
 * The board and rules of the game (Kalah): six pits a side and a store each, sown
 * counter-clockwise. Player 0 owns pits 0-5 and store 6, player 1 pits 7-12 and store 13.
 */
#ifndef GAME_H
#define GAME_H

#define PITS 6
#define BOARD 14
#define STORE(player) ((player) ? 13 : 6)

typedef struct {
	int pit[BOARD];
	int turn;	/* the player to move */
	int over;
} Game;

void game_start(Game *g, int num, int first);
/* Sows from pit, the turn's own; returns 0 and leaves g as it is for a move that is not legal. */
int game_move(Game *g, int pit);
/* The computer's choice for the player to move, searching depth moves ahead. */
int game_best_move(const Game *g, int depth);

#endif
