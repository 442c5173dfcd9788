package com.syvivia.mobile.android.audio;

enum PacketField
{
	PACKET_ID,
	PACKET_NUM,
	PACKET_LENGTH_A,
	PACKET_LENGTH_B,
	MSG_LSB,
	MSG_MSB,
	CHECKSUM_LSB,
	CHECKSUM_MSB
}
